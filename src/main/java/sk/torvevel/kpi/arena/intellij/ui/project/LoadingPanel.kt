/*
 * Shows a gray label with a spinning icon, plus text and an optional link that can be replaced
 * later. Both setters store the new value at once but defer the Swing changes to the event thread
 * through invokeLater, so the component tree is changed only there.
 */
package sk.torvevel.kpi.arena.intellij.ui.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import com.intellij.util.ui.JBUI
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A component with an animated loading label and an optional action link.
 * The link is added or replaced using [action] property.
 */
internal class LoadingPanel(initLabel: String) : JPanel() {

    private val label = JLabel(initLabel)

    var action: ActionLink? = null
        set(value) {
            val oldValue = field
            field = value
            ApplicationManager.getApplication().invokeLater({
                action?.let { add(it) }
                // The previous link is removed only after the new one is added, and only if one
                // existed, so setting null just removes it.
                if (oldValue != null) remove(oldValue)
                revalidate()
                repaint()
            }, ModalityState.defaultModalityState())
        }

    init {
        label.icon = AnimatedIcon.Default()
        label.foreground = JBColor.gray
        label.alignmentX = CENTER_ALIGNMENT
        isOpaque = false
        border = JBUI.Borders.empty(64)
        add(label)
        revalidate()
        repaint()
    }

    var description: String
        get() = label.text
        set(value) = ApplicationManager.getApplication().invokeLater({
                label.text = value
                repaint()
            }, ModalityState.defaultModalityState())

}
