/*
 * Checks closing behaviour. An Arena project asks for confirmation, has its folder removed, leaves
 * the recent-projects list and clears the session's credentials. An ordinary project closes with
 * no dialog at all.
 */
package sk.torvevel.kpi.arena.intellij

import com.intellij.ide.RecentProjectsManager
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test

class CloseTest {
    @Test
    fun `closing an Arena project asks, deletes its folder when checked and signs out`() {
        val project = Arena.open()
        val folder = project.file("")
        assertTrue(project.basePath in RecentProjectsManager.getInstance().recentPaths)
        // Starts a helper thread that waits for a showing Close button and clicks it, so it has to
        // be running before closeAndDispose opens the dialog.
        clickInDialog("Close")
        assertTrue(ProjectManager.getInstance().closeAndDispose(project))
        waitFor { (!folder.exists()).takeIf { it } }
        assertFalse(project.basePath in RecentProjectsManager.getInstance().recentPaths)
        assertFalse(Arena.session.hasCredentials)
    }

    @Test
    fun `another project closes without asking`() {
        val project = ProjectManager.getInstance().openProject(Files.createTempDirectory("plain").toString(), null)
        // No dialog-answering thread runs here, so any dialog would block; the preemptive 10 s
        // timeout turns that into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(10)) { assertTrue(ProjectManager.getInstance().closeAndDispose(project)) }
    }
}
