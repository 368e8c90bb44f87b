/*
 * Turns a flow of submission evaluation events into IntelliJ test-runner tree events and styled
 * console output. onStartTesting collects the flow in one of two ways: as a cancellable background
 * job while the submission service reports an evaluation in progress, or blocking on the calling
 * thread. processEvents keeps a stack of open headers and pairs each tail with the most recently
 * pushed header. The header handlers open a suite or test node and print its title. The tail
 * handlers print streams, diffs, failures, hints and scores, then close the node. Console styles
 * are registered once, when the companion object loads, and are referred to through Key objects.
 */
package sk.torvevel.kpi.arena.intellij.submission.execution

import com.intellij.execution.process.ConsoleHighlighter
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter
import com.intellij.execution.testframework.sm.runner.events.TestFailedEvent
import com.intellij.execution.testframework.sm.runner.events.TestFinishedEvent
import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.execution.testframework.sm.runner.events.TestStartedEvent
import com.intellij.execution.testframework.sm.runner.events.TestSuiteFinishedEvent
import com.intellij.execution.testframework.sm.runner.events.TestSuiteStartedEvent
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.ui.JBColor
import jetbrains.buildServer.messages.serviceMessages.TestFailed
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.extensions.openapi.runWithProgress
import sk.torvevel.kpi.arena.intellij.submission.ExecTaskTail
import sk.torvevel.kpi.arena.intellij.submission.ExecTestTaskTail
import sk.torvevel.kpi.arena.intellij.submission.ScoredTaskHeader
import sk.torvevel.kpi.arena.intellij.submission.SubmissionEvent
import sk.torvevel.kpi.arena.intellij.submission.SubmissionEventResult
import sk.torvevel.kpi.arena.intellij.submission.SubmissionRootHeader
import sk.torvevel.kpi.arena.intellij.submission.SubmissionRootTail
import sk.torvevel.kpi.arena.intellij.submission.SubmissionService
import sk.torvevel.kpi.arena.intellij.submission.SystemTaskHeader
import sk.torvevel.kpi.arena.intellij.submission.SystemTaskTail
import sk.torvevel.kpi.arena.intellij.submission.TaskTail
import sk.torvevel.kpi.arena.intellij.submission.WSTestTaskTail
import java.awt.Font
import java.util.LinkedList

/**
 * Extends the framework converter so that events come from the submission flow rather than from
 * parsed process output; the handler is detached once the flow is exhausted.
 */
internal class ArenaToGeneralTestEventsConverter(
    private val project: Project,
    private val handler: ProcessHandler,
    private val result: Flow<SubmissionEvent>,
    testFrameworkName: String,
    consoleProperties: TestConsoleProperties
) : OutputToGeneralTestEventsConverter(testFrameworkName, consoleProperties) {
    /**
     * Non-null only on the background path. getProcessor and finishTesting use it to tell a
     * cancellable run from a blocking one.
     */
    private var testingJob: Job? = null

    override fun onStartTesting() {
        val service = project.service<SubmissionService>()
        // While the service flags an evaluation as running, events may arrive slowly, so
        // collection moves off the calling thread behind a progress indicator.
        if (service.isSubmissionEvaluating) {
            // Runs in background with a cancellable progress indicator. The completion handler
            // detaches the process whether the job finished, failed or was cancelled.
            testingJob = runWithProgress(
                title = arenaMessage("arena.submit.action.submit.evaluating"),
                canBeCancelled = true,
                project = project,
                background = true
            ) { indicator ->
                indicator.text2 = arenaMessage("arena.submit.action.submit.waiting")
                // The indicator is passed in so that each collected event first checks whether the
                // user cancelled the progress task.
                processEvents(indicator)
            }.also { it.invokeOnCompletion { handler.detachProcess() } }
        } else {
            // Without an indicator there is no cancellation check, and this call holds the calling
            // thread until the flow completes.
            runBlocking { processEvents() }
        }
    }

    /**
     * When the base processor is gone during a background run, this throws
     * ProcessCanceledException. The running job then aborts instead of silently skipping every
     * null-safe processor call.
     */
    override fun getProcessor(): GeneralTestEventsProcessor? {
        return super.getProcessor()
            ?: if (testingJob != null) throw ProcessCanceledException() else null
    }

    /**
     * Cancels a still-running background job before the base class tears down the processor; a
     * completed job is left untouched.
     */
    override fun finishTesting() {
        val job = testingJob
        if (job != null && !job.isCompleted) {
            job.cancel()
        }
        super.finishTesting()
    }

    private suspend fun processEvents(indicator: ProgressIndicator? = null) {
        // The detach call below runs only when collect returns normally. If collection throws, the
        // background path still detaches through invokeOnCompletion.
        coroutineScope {
            // headers still waiting for their matching tail
            val headers = LinkedList<SubmissionEvent>()
            // Headers nest. For example, root header, suite header and test header push three
            // entries; the test tail pops the test header, a plain TaskTail pops the suite, and
            // the root tail pops the root. An empty stack or a header of the wrong type makes pop
            // or the cast throw, which ends collection.
            result.collect { event ->
                indicator?.checkCanceled()
                // The specific tail types are matched before the generic TaskTail branch, because
                // they are also passed as TaskTail elsewhere. If that branch came first, it would
                // swallow them. A generic tail whose header is not scored only drops that header
                // from the stack.
                when (event) {
                    is SubmissionRootHeader -> headers.push(event)
                    is ScoredTaskHeader -> {
                        headers.push(event)
                        onScoredTaskHeader(event)
                    }
                    is SystemTaskHeader -> {
                        headers.push(event)
                        onSystemTaskHeader(event)
                    }
                    is SubmissionRootTail -> onSubmissionRootTail(headers.pop() as SubmissionRootHeader, event)
                    is ExecTestTaskTail -> onExecTestTaskTail(headers.pop() as ScoredTaskHeader, event)
                    is WSTestTaskTail -> onWSTestTaskTail(headers.pop() as ScoredTaskHeader, event)
                    is SystemTaskTail -> onSystemTaskTail(headers.pop() as SystemTaskHeader, event)
                    is TaskTail -> (headers.pop() as? ScoredTaskHeader)?.let { onTaskSuiteTail(it) }
                    else -> Unit
                }
            }
            // Tells the run configuration that the process has ended once the event stream has no
            // more events.
            handler.detachProcess()
        }
    }

    /**
     * The earned score comes from the tail, while the maximum is known only from the matching
     * header.
     */
    fun onSubmissionRootTail(header: SubmissionRootHeader, event: SubmissionRootTail) {
        printScore(SubmissionEventResult(event.score, header.maxScore))
    }

    /**
     * A header of type "suite" opens a suite node, and every other type opens a test node. A suite
     * is closed only later by onTaskSuiteTail. The third constructor argument carries "strict" or
     * null.
     */
    fun onScoredTaskHeader(event: ScoredTaskHeader) {
        val strict = event.strict
        val arg = if (strict) "strict" else null
        if (event.type == "suite") {
            processor?.onSuiteStarted(TestSuiteStartedEvent(event.title, event.id, arg))
        } else {
            processor?.onTestStarted(TestStartedEvent(event.title, event.id, arg))
        }
        // The console shows the title in bold, an optional gray "(strict)" marker, a newline, and
        // then the description prefixed with "| " when there is one.
        processor?.onUncapturedOutput(event.title, bold)
        if (strict) processor?.onUncapturedOutput(" (strict)", gray)
        processor?.onUncapturedOutput("\n", normal)
        event.description?.let { processor?.onUncapturedOutput("| $it\n", gray) }
    }

    /**
     * System tasks always open a plain test node, with "system" as the third argument, and always
     * show the gray "(system)" marker.
     */
    fun onSystemTaskHeader(event: SystemTaskHeader) {
        processor?.onTestStarted(TestStartedEvent(event.title, event.id, "system"))
        processor?.onUncapturedOutput(event.title, bold)
        processor?.onUncapturedOutput(" (system)", gray)
        processor?.onUncapturedOutput("\n", normal)
        event.description?.let { processor?.onUncapturedOutput("| $it\n", gray) }
    }

    /**
     * Prints the run streams first. On failure it then prints listed failures, comparison failures
     * and hints, then the score, and finally closes the test node.
     */
    fun onExecTestTaskTail(header: ScoredTaskHeader, event: ExecTestTaskTail) {
        printTaskOutput(header, event)

        if (!event.passed) {
            printFailures(event)

            var hadDiffErrors = false

            // Each expected stream that is present produces its own failure event carrying actual
            // and expected text, which the IDE can show as a comparison.
            event.expected?.let { expected ->
                expected.stdout?.let {
                    processor?.onTestFailure(
                        TestFailedEvent(
                            header.title,
                            header.id,
                            "Expected vs. actual standard output",
                            null,
                            false,
                            event.result.stdout,
                            expected.stdout,
                            null,
                            null,
                            false,
                            false,
                            event.durationMs
                        )
                    )
                    hadDiffErrors = true
                }
                expected.stderr?.let {
                    processor?.onTestFailure(
                        TestFailedEvent(
                            header.title,
                            header.id,
                            "Expected vs. actual error output",
                            null,
                            false,
                            event.result.stderr,
                            expected.stderr,
                            null,
                            null,
                            false,
                            false,
                            event.durationMs
                        )
                    )
                    hadDiffErrors = true
                }
            }

            // Covers failures with no stream expectation, such as a return code mismatch. The node
            // still gets marked failed, with an empty message.
            if (!hadDiffErrors) {
                processor?.onTestFailure(TestFailedEvent(TestFailed(header.title, ""), false))
            }

            printHints(event)
        }

        // A score line appears only when both the earned score and the header's maximum are known.
        if (event.score != null && header.maxScore != null) {
            printEmpty()
            printScore(SubmissionEventResult(event.score, header.maxScore))
        }

        processor?.onTestFinished(TestFinishedEvent(header.title, header.id, event.durationMs))
        processor?.onUncapturedOutput("\n", normal)
    }

    fun onWSTestTaskTail(header: ScoredTaskHeader, event: WSTestTaskTail) {
        // The response is read as a Jackson tree. Warnings are shown only when the field is a
        // non-empty array, and each element is rendered with asText.
        event.result.response.get("warnings")?.takeIf { it.isArray && it.size() > 0 }?.map { it.asText() }
            ?.let { warnings ->
                processor?.onUncapturedOutput("Warnings:\n", yellowKey)
                for (warning in warnings) processor?.onUncapturedOutput("  - $warning\n", yellowKey)
                processor?.onUncapturedOutput("\n", normal)
            }

        // Errors follow the same rule as warnings, in the red style.
        event.result.response.get("errors")?.takeIf { it.isArray && it.size() > 0 }?.map { it.asText() }
            ?.let { errors ->
                processor?.onUncapturedOutput("Errors:\n", redKey)
                for (error in errors) processor?.onUncapturedOutput("  - $error\n", redKey)
                processor?.onUncapturedOutput("\n", normal)
            }

        // Unlike exec tails, web-service tails print the score before any failures and hints.
        if (event.score != null && header.maxScore != null) {
            printEmpty()
            printScore(SubmissionEventResult(event.score, header.maxScore))
        }

        if (!event.passed) {
            printFailures(event)
            processor?.onTestFailure(TestFailedEvent(TestFailed(header.title, ""), false))
            printHints(event)
        }

        processor?.onTestFinished(TestFinishedEvent(header.title, header.id, event.durationMs))
        processor?.onUncapturedOutput("\n", normal)
    }

    /**
     * System tasks carry no score, hints or expected output, so only failures and the finish event
     * are emitted.
     */
    fun onSystemTaskTail(header: SystemTaskHeader, event: SystemTaskTail) {
        if (!event.passed) {
            printFailures(event)
            // The boolean is true here, while scored tasks pass false, so system failures are
            // reported as errors rather than test failures.
            processor?.onTestFailure(TestFailedEvent(TestFailed(header.title, ""), true))
        }

        processor?.onTestFinished(TestFinishedEvent(header.title, header.id, event.durationMs))
        processor?.onUncapturedOutput("\n", normal)
    }

    /**
     * Suites are closed by title alone, so the title must match the one used when the suite was
     * opened.
     */
    fun onTaskSuiteTail(header: ScoredTaskHeader) {
        processor?.onSuiteFinished(TestSuiteFinishedEvent(header.title))
    }

    /**
     * An empty failure list prints nothing. Otherwise each failure goes on its own line, prefixed
     * with "  - ", in the error style.
     */
    private fun printFailures(event: TaskTail) {
        val failures = event.failures
        if (failures.isEmpty()) return

        processor?.onUncapturedOutput("Failures", sectionTitle)
        processor?.onUncapturedOutput("\n", normal)
        processor?.onUncapturedOutput(failures.joinToString("\n") { "  - $it" }, asError)
        processor?.onUncapturedOutput("\n", normal)
    }

    /**
     * Null and empty hint lists are both skipped, so the section heading appears only when there
     * is at least one hint.
     */
    private fun printHints(event: TaskTail.Scored) {
        val hints = event.hints?.takeIf { it.isNotEmpty() } ?: return

        processor?.onUncapturedOutput("Hints", sectionTitle)
        processor?.onUncapturedOutput("\n", normal)
        processor?.onUncapturedOutput(hints.joinToString("\n") { "  - $it" }, magentaKey)
        processor?.onUncapturedOutput("\n", normal)
    }

    /**
     * The earned score is green only when it equals the maximum, and the percentage is green only
     * at exactly 100. For example, 7 of 10 shows "7" in red followed by " / 10". A blank line
     * always follows.
     */
    private fun printScore(result: SubmissionEventResult) {
        processor?.onUncapturedOutput("Score:", sectionTitle)
        processor?.onUncapturedOutput(" ", normal)
        processor?.onUncapturedOutput("${result.score}", if (result.maxScore == result.score) greenKey else redKey)
        processor?.onUncapturedOutput(" / ${result.maxScore}", normal)
        processor?.onUncapturedOutput(" (", normal)
        processor?.onUncapturedOutput("${result.strPercentage}%", if (result.percentage == 100f) greenKey else redKey)
        processor?.onUncapturedOutput(")\n", normal)

        printEmpty()
    }

    /**
     * Standard input is styled as user input. Stdout and stderr go through onTestOutput, so they
     * attach to the test node, with true marking stdout. Every line of each stream is indented by
     * two spaces, and empty streams are skipped.
     */
    private fun printTaskOutput(header: ScoredTaskHeader, tail: ExecTaskTail) {
        tail.stdin?.takeIf { it.isNotEmpty() }?.let { input ->
            processor?.onUncapturedOutput("Standard input", sectionTitle)
            processor?.onUncapturedOutput("\n", normal)
            processor?.onUncapturedOutput(input.prependIndent("  "), asInput)
            printEmpty()
        }

        tail.result?.let { result ->
            result.stdout?.takeIf { it.isNotEmpty() }?.let { stdout ->
                processor?.onUncapturedOutput("Standard output", sectionTitle)
                processor?.onUncapturedOutput("\n", normal)
                processor?.onTestOutput(TestOutputEvent(header.title, stdout.prependIndent("  "), true))
                printEmpty()
            }
            result.stderr?.takeIf { it.isNotEmpty() }?.let { stderr ->
                processor?.onUncapturedOutput("Error output", sectionTitle)
                processor?.onUncapturedOutput("\n", normal)
                processor?.onTestOutput(TestOutputEvent(header.title, stderr.prependIndent("  "), false))
                printEmpty()
            }
            result.returnCode?.let { returnCode ->
                processor?.onUncapturedOutput("Return code:", sectionTitle)
                processor?.onUncapturedOutput(" $returnCode", normal)
                // An expected return code exists only on test tails, so the smart cast guards that
                // access.
                if (tail is ExecTestTaskTail)
                    tail.expected?.returnCode?.let { processor?.onUncapturedOutput(" (expected: $it)", asError) }
                processor?.onUncapturedOutput("\n\n", normal)
            }
        }
    }

    /**
     * Prints nothing when the text is null. Otherwise it prints the optional title first, then the
     * content, with a trailing newline by default.
     */
    private fun printIfNotNull(
        text: String?,
        color: Key<Any>,
        title: String? = null,
        titleColor: Key<Any> = bold,
        addLine: Boolean = true
    ) {
        text?.let { content ->
            title?.let { t ->
                processor?.onUncapturedOutput(t, titleColor)
            }
            processor?.onUncapturedOutput(if (addLine) "$content\n" else content, color)
        }
    }

    /**
     * Empty content with the default newline produces a single blank line, which separates
     * sections.
     */
    private fun printEmpty() {
        printIfNotNull("", normal)
    }


    /**
     * Output is styled by passing these keys to onUncapturedOutput, and each key resolves to the
     * content type registered for it in init.
     */
    companion object {
        private val normal = Key<Any>("normal")
        private val bold = Key<Any>("blackBold")

        private val redKey = Key<Any>("red")
        private val greenKey = Key<Any>("green")
        private val yellowKey = Key<Any>("yellow")
        private val blueKey = Key<Any>("blue")
        private val magentaKey = Key<Any>("magenta")
        private val cyanKey = Key<Any>("cyan")
        private val gray = Key<Any>("gray")

        private val asInput = Key<Any>("asInput")
        private val asError = Key<Any>("asError")

        private val sectionTitle = Key<Any>("sectionTitle")

        /**
         * Runs once when the companion object is first loaded, which happens before any handler
         * prints with these keys.
         */
        init {
            mapOf(
                redKey to ConsoleHighlighter.RED,
                greenKey to ConsoleHighlighter.GREEN,
                yellowKey to ConsoleHighlighter.YELLOW,
                blueKey to ConsoleHighlighter.BLUE,
                magentaKey to ConsoleHighlighter.MAGENTA,
                cyanKey to ConsoleHighlighter.CYAN,
                gray to ConsoleHighlighter.GRAY,
            ).forEach {
                ConsoleViewContentType.registerNewConsoleViewType(
                    it.key,
                    it.value
                )
            }

            ConsoleViewContentType.registerNewConsoleViewType(normal, ConsoleViewContentType("normal", TextAttributes()))
            ConsoleViewContentType.registerNewConsoleViewType(bold, ConsoleViewContentType("bold", TextAttributes().apply { fontType = Font.BOLD }))
            ConsoleViewContentType.registerNewConsoleViewType(
                sectionTitle,
                ConsoleViewContentType(
                    "sectionTitle", TextAttributes().apply {
                        fontType = Font.ITALIC
                        effectType = EffectType.LINE_UNDERSCORE

                        // Taking the underline colour from the theme foreground keeps section
                        // titles readable in both light and dark themes.
                        effectColor = JBColor.foreground()
                    }
                )
            )

            // Input and error styles reuse the console's built-in attribute keys, so they follow
            // the user's colour scheme.
            ConsoleViewContentType.registerNewConsoleViewType(
                asInput,
                ConsoleViewContentType("asInput", ConsoleViewContentType.USER_INPUT_KEY)
            )
            ConsoleViewContentType.registerNewConsoleViewType(
                asError,
                ConsoleViewContentType("asError", ConsoleViewContentType.ERROR_OUTPUT_KEY)
            )
        }
    }

}
