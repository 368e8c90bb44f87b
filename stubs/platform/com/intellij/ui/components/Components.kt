// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.components

import com.intellij.ui.AnimatedIcon
import com.intellij.ui.SimpleTextAttributes
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Insets
import java.awt.event.ActionListener
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.event.HyperlinkListener

/** A button drawn as a link. */
class ActionLink(text: String, listener: ActionListener) : JButton(text) {
    init {
        addActionListener(listener)
        isBorderPainted = false
        isContentAreaFilled = false
        isOpaque = false
        margin = Insets(0, 0, 0, 0)
        foreground = SimpleTextAttributes.LINK_ATTRIBUTES.fgColor
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }
}

open class JBCheckBox(text: String?) : JCheckBox(text)

open class JBLabel(text: String = "") : JLabel(text) {
    constructor(icon: Icon) : this() {
        this.icon = icon
    }
}

open class JBPasswordField : JPasswordField()

open class JBScrollPane @JvmOverloads constructor(
    view: Component?,
    vsbPolicy: Int = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
    hsbPolicy: Int = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
) : JScrollPane(view, vsbPolicy, hsbPolicy)

/** A panel that shows a spinner line on top while loading. */
open class JBLoadingPanel : JPanel(BorderLayout()) {
    private val loadingLabel = JLabel("Loading...", AnimatedIcon.Default(), SwingConstants.CENTER)

    fun startLoading() {
        // The platform panel paints its loading layer over the content; this stub only adds a
        // label line above it.
        add(loadingLabel, BorderLayout.NORTH)
        revalidate()
        repaint()
    }

    fun stopLoading() {
        remove(loadingLabel)
        revalidate()
        repaint()
    }
}

/** A read-only HTML pane in the label font. */
fun htmlComponent(text: String, hyperlinkListener: HyperlinkListener): JEditorPane =
    JEditorPane("text/html", text).apply {
        isEditable = false
        isOpaque = false
        border = null
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
        font = UIManager.getFont("Label.font")
        addHyperlinkListener(hyperlinkListener)
    }
