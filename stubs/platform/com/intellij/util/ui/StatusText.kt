// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util.ui

import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.panels.NonOpaquePanel
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.JLabel

/** The text a component shows when it is empty: a grey line and a line of secondary parts. */
class StatusText {
    private val primary = JLabel().apply { foreground = UIUtil.getInactiveTextColor() }
    private val secondary = NonOpaquePanel(FlowLayout(FlowLayout.CENTER, 0, 0))

    val component: JComponent = NonOpaquePanel(GridBagLayout()).apply {
        add(primary, GridBagConstraints().apply { gridy = 0 })
        add(secondary, GridBagConstraints().apply { gridy = 1 })
    }

    var text: String
        get() = primary.text
        set(value) {
            primary.text = value
        }

    fun appendSecondaryText(text: String, attributes: SimpleTextAttributes, listener: ActionListener?) {
        secondary.add(if (listener != null) ActionLink(text, listener) else JLabel(text))
        secondary.components.last().foreground = attributes.fgColor ?: primary.foreground
    }
}
