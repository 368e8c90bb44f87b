/*
 * Fills the tool window for projects that isArenaProject accepts. It adds an Assignment tab
 * holding a SpartanRoundPanel, which is selected and focusable, then a Submissions tab built by
 * ResultToolPanelProvider. DumbAware lets the window be used while indexing runs.
 */
package sk.torvevel.kpi.arena.intellij.ui.tool.window

import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import sk.torvevel.kpi.arena.intellij.project.isArenaProject

class SpartanToolWindowFactory : ToolWindowFactory, DumbAware {
    companion object{
        const val TOOL_WINDOW_ID = "Spartan"
    }
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val content = service<ContentFactory>().createContent(SpartanRoundPanel(project, toolWindow.disposable), "Assignment", true)
        content.setPreferredFocusableComponent(content.component)
        toolWindow.contentManager.addContent(content)
        toolWindow.contentManager.setSelectedContent(content)

        // The provider adds its own tab to the manager, so the returned object is not kept.
        ResultToolPanelProvider(toolWindow.contentManager, project)
    }

    override fun shouldBeAvailable(project: Project) = project.isArenaProject
}
