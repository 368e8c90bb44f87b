package sk.torvevel.kpi.arena.intellij

import com.intellij.openapi.components.service
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.spartan.SpartanService
import sk.torvevel.kpi.arena.intellij.submission.ExecTask
import sk.torvevel.kpi.arena.intellij.submission.ExecTestTask
import sk.torvevel.kpi.arena.intellij.submission.ExecTestTaskTail
import sk.torvevel.kpi.arena.intellij.submission.ScoredTaskHeader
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
        runBlocking { project.service<SubmissionService>().submit(isLast = false).join() }
        waitFor { (arenaProject.submissions.size > before).takeIf { it } }

        val listed = runBlocking { SpartanService.getUserRoundSubmissions(arenaProject.userRound).get() }.maxByOrNull { it.created }!!
        val events = runBlocking { listed.getResult() }.toList()
        assertEquals("Hello Kotlin", (events.first() as SubmissionRootHeader).title)
        assertEquals(listed.score, (events.last() as SubmissionRootTail).score)
        assertEquals(listOf("Prints the greeting", "Keeps main", "README describes the solution"),
            events.filterIsInstance<ScoredTaskHeader>().filter { it.type == "test:exec" }.map { it.title })
        assertEquals(events.count { it is ScoredTaskHeader || it is SystemTaskHeader }, events.count { it is ExecTestTaskTail || it is TaskSuiteTail || it is SystemTaskTail })
    }

    @Test
    fun `a result converts to headers and tails with nested suites and the system task`() {
        val test = ExecTestTask("t", "Test", null, false, 1f, 2f, false, listOf("hint"), 0.1f, listOf("failed"), null,
            ExecTask.Output(1, "out", null), null)
        val suite = TaskSuite("s", "Suite", null, false, 1f, 2f, 0.2f, false, emptyList(), null, listOf(test))
        val system = SystemTask("y", "System", null, true, true, 0.1f, emptyList(), null, null)
        val result = SubmissionResult(UUID.randomUUID(), "p", "Root", Date(), 1f, 2f, false, 0.3f, listOf(system, suite))

        val events = convertResultToEvents(result).toList()
        assertEquals(
            listOf(SubmissionRootHeader::class, SystemTaskHeader::class, SystemTaskTail::class, ScoredTaskHeader::class,
                ScoredTaskHeader::class, ExecTestTaskTail::class, TaskSuiteTail::class, SubmissionRootTail::class),
            events.map { it::class }
        )
        assertEquals(listOf("suite", "test:exec"), events.filterIsInstance<ScoredTaskHeader>().map { it.type })
        assertEquals(2f, (events[4] as ScoredTaskHeader).maxScore)
    }
}
