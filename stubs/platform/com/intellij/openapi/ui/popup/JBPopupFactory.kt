// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class JBPopupFactory private constructor() {
    enum class ActionSelectionAid { MNEMONICS }

    /** A popup menu of the group's visible actions; choosing one performs it in [dataContext]. */
    fun createActionGroupPopup(
        title: String?,
        group: ActionGroup,
        dataContext: DataContext,
        aid: ActionSelectionAid,
        showDisabledActions: Boolean
    ): ListPopup {
        // The popup is a plain Swing JPopupMenu and the selection aid is ignored, so no mnemonics
        // are added, unlike the platform's popup with the MNEMONICS aid.
        val menu = JPopupMenu(title)
        if (title != null) {
            menu.add(JLabel(title).apply {
                font = font.deriveFont(Font.BOLD)
                border = JBUI.Borders.empty(2, 6, 2, 6)
            })
            menu.addSeparator()
        }
        for (action in group.getChildren(AnActionEvent.of(group, dataContext))) {
            val presentation = AnActionEvent.of(action, dataContext).presentation
            if (!presentation.isVisible || !presentation.isEnabled && !showDisabledActions) continue
            menu.add(JMenuItem(presentation.text, presentation.icon).apply {
                isEnabled = presentation.isEnabled
                addActionListener { action.actionPerformed(AnActionEvent.of(action, dataContext)) }
            })
        }
        return ListPopup(menu)
    }

    companion object {
        private val instance = JBPopupFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}

/**
 * A class wrapping the menu here, while the platform's ListPopup is an interface.
 */
class ListPopup(private val menu: JPopupMenu) : Disposable {
    val content: JComponent get() = menu

    fun show(point: RelativePoint) = menu.show(point.component, point.point.x, point.point.y)

    override fun dispose() {
        menu.isVisible = false
    }
}
