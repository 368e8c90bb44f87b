/*
 * Runs ShowToolbarsAction for an open Arena project. It checks that the action activates the
 * Spartan tool window with the Assignment and Submissions tabs in that order. The first tab must
 * hold a SpartanRoundPanel.
 */
package sk.torvevel.kpi.arena.intellij

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.wm.ToolWindowImpl
import com.intellij.openapi.wm.ToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import sk.torvevel.kpi.arena.intellij.ui.tool.ShowToolbarsAction
import sk.torvevel.kpi.arena.intellij.ui.tool.window.SpartanRoundPanel

class ShowAssignmentTest {
    @Test
    fun `show assignment brings up the Spartan tool window with its two tabs`() {
        val project = Arena.open()
        val action = ShowToolbarsAction()
        // Runs the action on the UI thread with a data context built for this project.
        onUiThread { action.actionPerformed(AnActionEvent.of(action, DataContext(project))) }
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Spartan") as ToolWindowImpl
        assertTrue(toolWindow.isActive)
        assertEquals(listOf("Assignment", "Submissions"), toolWindow.contentManager.contents.map { it.displayName })
        assertTrue(toolWindow.contentManager.contents[0].component is SpartanRoundPanel)
    }
}
