/*
 * Asks the user to confirm closing, with a message and a checkbox for deleting the project that
 * starts checked. Callers show the dialog and then read shouldDeleteProject to get the checkbox
 * state.
 */
package sk.torvevel.kpi.arena.intellij.ui.close

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.panel
import javax.swing.JComponent
import javax.swing.JLabel
import sk.torvevel.kpi.arena.intellij.common.arenaMessage

class CloseDialog(val project: Project): DialogWrapper(project) {

    private val deleteProjectOption = JBCheckBox(arenaMessage("arena.close.dialog.option.delete.project"))
    private val confirmMessage = JLabel(arenaMessage("arena.close.dialog.close.message"))

    init {
        // DialogWrapper.init builds the content by calling createCenterPanel, which uses the label
        // and checkbox, so those fields must be initialized above this block.
        init()
        title = arenaMessage("arena.close.dialog.title")
        setOKButtonText(arenaMessage("arena.close.dialog.ok.button"))
        setCancelButtonText(arenaMessage("arena.close.dialog.cancel.button"))
        deleteProjectOption.isSelected = true
    }

    val shouldDeleteProject: Boolean
        get() = deleteProjectOption.isSelected

    override fun createCenterPanel(): JComponent? = panel {
        row { confirmMessage(grow) }
        row { deleteProjectOption(grow) }
    }

}
