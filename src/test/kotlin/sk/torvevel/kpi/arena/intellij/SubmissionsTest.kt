/*
 * Checks how submissions and their results are read back. A submission listed by the server
 * refetches its evaluation as header and tail events. A picked list entry shows its own result in
 * the console even after newer results arrive. convertResultToEvents turns a result tree into
 * events depth first, with each task's header before its children and its tail after them.
 */
package sk.torvevel.kpi.arena.intellij

import com.intellij.execution.runners.RunContentHook
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ToolWindowImpl
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBList
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.spartan.SpartanService
import sk.torvevel.kpi.arena.intellij.submission.ExecTask
import sk.torvevel.kpi.arena.intellij.submission.ExecTestTask
import sk.torvevel.kpi.arena.intellij.submission.ExecTestTaskTail
import sk.torvevel.kpi.arena.intellij.submission.GladiatorSubmission
import sk.torvevel.kpi.arena.intellij.submission.ScoredTaskHeader
import sk.torvevel.kpi.arena.intellij.submission.SubmissionEvent
import sk.torvevel.kpi.arena.intellij.submission.SubmissionResult
import sk.torvevel.kpi.arena.intellij.submission.SubmissionRootHeader
import sk.torvevel.kpi.arena.intellij.submission.SubmissionRootTail
import sk.torvevel.kpi.arena.intellij.submission.SubmissionService
import sk.torvevel.kpi.arena.intellij.submission.SystemTask
import sk.torvevel.kpi.arena.intellij.submission.SystemTaskHeader
import sk.torvevel.kpi.arena.intellij.submission.SystemTaskTail
import sk.torvevel.kpi.arena.intellij.submission.TaskSuite
import sk.torvevel.kpi.arena.intellij.submission.TaskSuiteTail
import sk.torvevel.kpi.arena.intellij.submission.convertResultToEvents

class SubmissionsTest {
    @Test
    fun `an earlier submission listed by the server gives back its evaluation`() {
        val project = Arena.open()
        val arenaProject = project.service<ArenaProject>()
        val before = arenaProject.submissions.size
        // Submits, waits for the submit job, then waits for the project's submissions to grow.
        runBlocking { project.service<SubmissionService>().submit(isLast = false).join() }
        waitFor { (arenaProject.submissions.size > before).takeIf { it } }

        // The newest submission by creation time is the one just made.
        val listed = runBlocking { SpartanService.getUserRoundSubmissions(arenaProject.userRound).get() }.maxByOrNull { it.created }!!
        val events = runBlocking { listed.getResult() }.toList()
        assertEquals("Hello Kotlin", (events.first() as SubmissionRootHeader).title)
        assertEquals(listed.score, (events.last() as SubmissionRootTail).score)
        // Only test:exec headers are taken here; suite headers share the ScoredTaskHeader type and
        // are filtered out by their type.
        assertEquals(listOf("Prints the greeting", "Keeps main", "README describes the solution"),
            events.filterIsInstance<ScoredTaskHeader>().filter { it.type == "test:exec" }.map { it.title })
        // Every scored or system header must be closed by a tail. ScoredTaskHeader covers both
        // suites and exec tests, whose tails are TaskSuiteTail and ExecTestTaskTail.
        assertEquals(events.count { it is ScoredTaskHeader || it is SystemTaskHeader }, events.count { it is ExecTestTaskTail || it is TaskSuiteTail || it is SystemTaskTail })

        // A result that can no longer be fetched gives no events.
        val again = runBlocking { SpartanService.getUserRoundSubmissions(arenaProject.userRound).get() }.maxByOrNull { it.created }!!
        // Removes the submission from every user round on the test server, so its result can no
        // longer be fetched.
        Arena.server.userRounds.forEach { userRound -> userRound.submissions.removeIf { it.id == again.resourceId } }
        assertEquals(emptyList<SubmissionEvent>(), runBlocking { again.getResult() }.toList())
    }

    @Test
    fun `a listed submission picked again after a new result arrives opens its own result`() {
        var console: SMTestRunnerResultsForm? = null
        // Captures the console component each time a result is shown.
        RunContentHook.show = { _, _, component, _ -> console = component as SMTestRunnerResultsForm }
        val project = Arena.open()
        val arenaProject = project.service<ArenaProject>()
        // Adds a result with the given score out of 4 straight to the project on the UI thread,
        // with no server round trip.
        fun receive(score: Float) = onUiThread {
            val result = SubmissionResult(UUID.randomUUID(), "p", "Root", Date(), score, 4f, false, 0.1f, emptyList())
            arenaProject.addSubmissionResult(GladiatorSubmission(score, 4f, Date(), convertResultToEvents(result).toList()))
        }
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Spartan") as ToolWindowImpl
        onUiThread { toolWindow.activate(null) }
        // The second tab holds the submissions list; single fails unless there is exactly one
        // list.
        val list = toolWindow.contentManager.contents[1].component.descendants().filterIsInstance<JBList<*>>().single()
        fun pick(index: Int): String {
            // Resetting console makes the wait below see only the console opened by this pick.
            console = null
            onUiThread { list.selectedIndex = index }
            return waitFor { console?.root?.output?.toString()?.takeIf { "Score:" in it } }
        }
        receive(1f)
        receive(2f)
        // After two results have been received, index 1 holds the score-1 result.
        assertTrue("Score: 1.0 / 4.0" in pick(1))
        receive(3f)
        // After the third result, the score-1 result sits at index 2, and picking it must still
        // show score 1 rather than a newer result.
        val output = pick(2)
        assertTrue("Score: 1.0 / 4.0" in output, output)
    }

    @Test
    fun `a result converts to headers and tails with nested suites and the system task`() {
        // Builds a failing exec test inside a suite, which sits at the root after a system task.
        val test = ExecTestTask("t", "Test", null, false, 1f, 2f, false, listOf("hint"), 0.1f, listOf("failed"), null,
            ExecTask.Output(1, "out", null), null)
        val suite = TaskSuite("s", "Suite", null, false, 1f, 2f, 0.2f, false, emptyList(), null, listOf(test))
        val system = SystemTask("y", "System", null, true, true, 0.1f, emptyList(), null, null)
        val result = SubmissionResult(UUID.randomUUID(), "p", "Root", Date(), 1f, 2f, false, 0.3f, listOf(system, suite))

        // Expected order: the root header, the system task's header and tail, the suite header,
        // the test's header and tail, the suite tail, and finally the root tail.
        val events = convertResultToEvents(result).toList()
        assertEquals(
            listOf(SubmissionRootHeader::class, SystemTaskHeader::class, SystemTaskTail::class, ScoredTaskHeader::class,
                ScoredTaskHeader::class, ExecTestTaskTail::class, TaskSuiteTail::class, SubmissionRootTail::class),
            events.map { it::class }
        )
        assertEquals(listOf("suite", "test:exec"), events.filterIsInstance<ScoredTaskHeader>().map { it.type })
        // events[4] is the test's header, and its max score of 2 comes from the task.
        assertEquals(2f, (events[4] as ScoredTaskHeader).maxScore)
    }
}
