/*
 * Drives a full submit against the test server and checks the streaming reader of evaluation
 * results. A real submission is zipped, evaluated, shown in the console and appended to the
 * project's submissions, and an immediate second submit is refused. The reader turns a raw JSON
 * reply into header and tail events, and it ends cleanly on a reply that has no outputs. A
 * cancelled submission stops its evaluation, and zipping does not leave each file it reads open.
 */
package sk.torvevel.kpi.arena.intellij

import com.intellij.execution.runners.RunContentHook
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import sk.torvevel.kpi.arena.intellij.common.ZipService
import sk.torvevel.kpi.arena.intellij.common.objectMapper
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.submission.GladiatorSubmission
import sk.torvevel.kpi.arena.intellij.submission.ScoredTaskHeader
import sk.torvevel.kpi.arena.intellij.submission.SubmissionEvent
import sk.torvevel.kpi.arena.intellij.submission.SubmissionEventHeader
import sk.torvevel.kpi.arena.intellij.submission.SubmissionRootHeader
import sk.torvevel.kpi.arena.intellij.submission.SubmissionRootTail
import sk.torvevel.kpi.arena.intellij.submission.SubmissionService
import sk.torvevel.kpi.arena.intellij.submission.SuspendableParserProxy
import sk.torvevel.kpi.arena.intellij.submission.SystemTaskHeader
import sk.torvevel.kpi.arena.intellij.submission.SystemTaskTail
import sk.torvevel.kpi.arena.intellij.submission.ExecTestTaskTail
import sk.torvevel.kpi.arena.intellij.submission.TaskSuiteTail
import sk.torvevel.kpi.arena.intellij.submission.processSubmissionStream

class SubmitTest {
    @Test
    fun `a submission is evaluated into the console and joins the submissions, then the cooldown refuses another`() {
        var console: SMTestRunnerResultsForm? = null
        RunContentHook.show = { _, _, component, _ -> console = component as SMTestRunnerResultsForm }
        val project = Arena.open()
        // The expected score of 3 out of 4 below is for this program.
        project.file("src/Main.kt").writeText("fun main() {\n    println(\"Hello, World!\")\n}\n")
        val arenaProject = project.service<ArenaProject>()
        val service = project.service<SubmissionService>()
        val before = arenaProject.submissions.size

        runBlocking { service.submit().join() }
        // The new submission must appear at index before, that is, appended after the existing
        // ones.
        val submission = waitFor { arenaProject.submissions.getOrNull(before) as? GladiatorSubmission }
        assertEquals(3f, submission.score)
        assertEquals(4f, submission.maxScore)
        waitFor { (!service.isSubmissionEvaluating).takeIf { it } }
        // An empty task on the UI thread lets already-queued console updates run before the output
        // is read.
        onUiThread {}
        val output = console!!.root.output.toString()
        // 3 of 4 points is shown as 75%.
        assertTrue("Score: 3.0 / 4.0 (75%)" in output, output)

        // A second submit right away must be refused: the count stays at before + 1 and a "Submit
        // not available" notification appears.
        runBlocking { service.submit().join() }
        assertEquals(before + 1, arenaProject.submissions.size)
        val refused = NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, project)
        assertTrue(refused.any { it.getTitle() == "Submit not available" })
    }

    @Test
    fun `the stream reader emits headers, nested tasks and tails in document order, also when a header leaves out its description`() {
        // The suite "u" has no description, and its own passed, duration, score and hints fields
        // come after its nested tasks. The reader therefore has to emit the header, then the
        // children, then the tail.
        val json = """{"id":"x","outputs":{"default":{"id":"r","title":"Root","pid":"p","created":"2026-01-01T00:00:00.000Z","max-score":2.0,
            "tasks":[
              {"id":"s","title":"System","type":"system","strict":true,"passed":true,"duration":0.1,"failures":[],"stdin":null,"result":null},
              {"id":"u","title":"Suite","type":"suite","max-score":2.0,"strict":false,
               "tasks":[{"id":"t","title":"Test","type":"test:exec","max-score":2.0,"description":"d","strict":false,
                 "passed":false,"duration":0.2,"failures":["no"],"score":0.0,"hints":["try"],"stdin":null,
                 "result":{"return-code":1,"stdout":"","stderr":null},"expected":null}],
               "passed":false,"duration":0.3,"failures":[],"score":0.0,"hints":[]}],
            "passed":false,"duration":0.5,"score":0.0}}}"""
        val stream = ByteArrayInputStream(json.toByteArray())
        val events = runBlocking {
            // The reply is shaped as a Gladiator reply, with the result under outputs.default.
            processSubmissionStream(SuspendableParserProxy(objectMapper.factory.createParser(stream), stream), isFromGladiator = true).toList()
        }
        assertEquals(
            listOf(SubmissionRootHeader::class, SystemTaskHeader::class, SystemTaskTail::class, ScoredTaskHeader::class,
                ScoredTaskHeader::class, ExecTestTaskTail::class, TaskSuiteTail::class, SubmissionRootTail::class),
            events.map { it::class }
        )
        // Dropping the root header leaves the task ids in document order: the system task, the
        // suite, then the nested test.
        assertEquals(listOf("s", "u", "t"), events.filterIsInstance<SubmissionEventHeader>().drop(1).map { it.id })
        assertEquals("Test", (events[4] as ScoredTaskHeader).title)
        // events[5] is the test's tail, which carries the hints read after its header.
        assertEquals(listOf("try"), (events[5] as ExecTestTaskTail).hints)
        assertEquals(true, (events[2] as SystemTaskTail).passed)
    }

    @Test
    fun `a Gladiator reply without outputs ends the stream instead of hanging`() {
        val stream = ByteArrayInputStream("""{"error":"No such problemset"}""".toByteArray())
        val events = runBlocking {
            // The timeout turns a reader that waits forever for outputs into a test failure.
            withTimeout(10_000) {
                processSubmissionStream(SuspendableParserProxy(objectMapper.factory.createParser(stream), stream), isFromGladiator = true).toList()
            }
        }
        assertEquals(emptyList<SubmissionEvent>(), events)
    }

    @Test
    fun `a submission cancelled while the project is saved and zipped ends its evaluation`() {
        val project = Arena.open()
        val service = project.service<SubmissionService>()
        // Released only after the cancel, so the UI thread stays busy until then.
        val saving = CountDownLatch(1)
        // The UI thread is held, so the submission waits at saving the documents until it is cancelled.
        SwingUtilities.invokeLater { saving.await() }
        val job = service.submit()
        waitFor { service.isSubmissionEvaluating.takeIf { it } }
        // Cancels the indicator of the single running progress task that belongs to this project.
        ProgressManager.getInstance().running.entries.single { it.key.project == project }.value.cancel()
        saving.countDown()
        // Once the UI thread is free, the submit job must end within 10 s and the evaluating flag
        // must be cleared.
        runBlocking { withTimeout(10_000) { job.join() } }
        assertFalse(service.isSubmissionEvaluating)
    }

    @Test
    fun `zipping the project closes each file it reads`() {
        val project = Arena.open()
        repeat(50) { project.file("src/Extra$it.kt").writeText("// $it\n") }
        // Counts this process's open file descriptors; the /proc path exists only on Linux.
        fun openFiles() = File("/proc/self/fd").list()!!.size
        val before = openFiles()
        val zip = ZipService.zipProject(project)!!
        // Fewer than 50 new descriptors means the 50 added files were not all left open.
        assertTrue(openFiles() < before + 50)
        zip.delete()
    }
}
