/*
 * Opens and focuses the tool window registered under TOOL_WINDOW_ID when the action runs. Its menu
 * text and description come from message keys.
 */
package sk.torvevel.kpi.arena.intellij.ui.tool

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.wm.ToolWindowManager
import sk.torvevel.kpi.arena.intellij.common.ArenaProjectAction
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.extensions.openapi.component
import sk.torvevel.kpi.arena.intellij.ui.tool.window.SpartanToolWindowFactory.Companion.TOOL_WINDOW_ID

class ShowToolbarsAction : ArenaProjectAction() {

    init {
        templatePresentation.text = arenaMessage("arena.show.assignment.action.text")
        templatePresentation.description = arenaMessage("arena.show.assignment.action.description")
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        val toolWindowManager = project.component<ToolWindowManager>()
        val toolWindow = toolWindowManager.getToolWindow(TOOL_WINDOW_ID)
        // If no tool window is registered under that ID, getToolWindow returns null and nothing is
        // activated.
        toolWindow?.activate(null)
    }
}
