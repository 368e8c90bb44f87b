/*
 * Follows a one-minute round to its end, checking the end time, the FINISHING state, the
 * last-submission notification, FINISHED, and exactly one extra submission.
 */
package sk.torvevel.kpi.arena.intellij

import com.intellij.notification.NotificationsManager
import com.intellij.openapi.components.service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.submission.LastSubmissionNotification

class ExpiryTest {
    @Test
    fun `when the round's minute runs out the last submission is sent once and the project finishes`() {
        val project = Arena.open("One Minute Kotlin", "quick")
        val arenaProject = project.service<ArenaProject>()
        // The end time must be the start of the user's round plus 60_000 ms.
        assertEquals(arenaProject.userRound.startedAt.time + 60_000, arenaProject.endTime!!.time)
        val before = arenaProject.submissions.size

        // 75 s covers the full minute plus slack for the automatic steps that follow it.
        waitFor(75_000) { arenaProject.state.takeIf { it == ArenaProject.State.FINISHING } }
        waitFor { NotificationsManager.getNotificationsManager().getNotificationsOfType(LastSubmissionNotification::class.java, project).firstOrNull() }
        waitFor(30_000) { arenaProject.state.takeIf { it == ArenaProject.State.FINISHED } }
        waitFor { arenaProject.submissions.size.takeIf { it > before } }
        // Waits a further 3 s so that a second, duplicate last submission would have time to
        // appear before the count is checked.
        Thread.sleep(3_000)
        assertEquals(before + 1, arenaProject.submissions.size)
    }
}
