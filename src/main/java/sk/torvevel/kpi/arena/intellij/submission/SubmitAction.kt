/*
 * Menu and toolbar action that starts a submission through the project's SubmissionService, and
 * disables itself while that service says submitting is not allowed.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import sk.torvevel.kpi.arena.intellij.common.ArenaProjectAction
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.ui.Icons

class SubmitAction(private val displayTextInToolbar: Boolean = false) : ArenaProjectAction(Icons.arenaSubmitIcon), DumbAware {

    init {
        with(templatePresentation) {
            text = arenaMessage("arena.submit.action.text")
        }
    }

    override fun actionPerformed(event: AnActionEvent) {
        // Does nothing when the event carries no project.
        event.project?.getService(SubmissionService::class.java)?.submit()
    }

    override fun update(event: AnActionEvent) {
        super.update(event)
        // getServiceIfCreated keeps each update from creating the service; while it is not
        // created, null == false is false, so the enabled state from super.update stays.
        if ((event.project?.getServiceIfCreated(SubmissionService::class.java))?.isSubmittingAllowed() == false) {
            event.presentation.isEnabled = false
        }
    }

    override fun displayTextInToolbar(): Boolean {
        return displayTextInToolbar
    }

}
