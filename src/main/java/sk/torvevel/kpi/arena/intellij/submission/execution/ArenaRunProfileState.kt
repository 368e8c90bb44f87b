/*
 * Builds the test console that shows a submission's results. execute creates a placeholder process
 * handler and console properties that carry the event flow, then asks the SM test runner to create
 * the console. It also swaps in the Arena tree renderer and puts a score label into the status
 * line. The flow is wrapped by tapEvents, so every event that passes through updates maxScore and
 * currentScore and redraws that shared label. The wrapping happens at construction, but its side
 * effects run only when something collects the flow.
 */
package sk.torvevel.kpi.arena.intellij.submission.execution

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import sk.torvevel.kpi.arena.intellij.submission.SubmissionEvent
import sk.torvevel.kpi.arena.intellij.submission.SubmissionRootHeader
import sk.torvevel.kpi.arena.intellij.submission.SubmissionRootTail
import sk.torvevel.kpi.arena.intellij.submission.TaskSuiteTail
import sk.torvevel.kpi.arena.intellij.submission.TaskTail
import java.awt.BorderLayout
import java.io.OutputStream
import javax.swing.JPanel

class ArenaRunProfileState(
    private val runProfile: RunProfile,
    val project: Project,
    result: Flow<SubmissionEvent>
) : RunProfileState {

    /**
     * Both scores change only inside tapEvents, as events are collected.
     */
    private var maxScore: Float = 0f
    private var currentScore: Float = 0f
    private val stateLineScoreLabel: SimpleColoredComponent = SimpleColoredComponent()

    /**
     * For example, a header with maxScore 10 followed by scored tasks 3 and 4 shows 7.0 / 10.0 in
     * grey. A root tail with score 10 then shows 10.0 in bold green.
     */
    private fun tapEvents(events: Flow<SubmissionEvent>): Flow<SubmissionEvent> = events.onEach {
        if (it is SubmissionRootHeader) {
            maxScore = it.maxScore
        }
        // Suite tails are skipped, so only individual task scores are summed. A null score adds 0.
        if (it is TaskTail.Scored && it !is TaskSuiteTail) {
            currentScore += it.score ?: 0f
        }
        // The root tail replaces the running sum with its own total.
        if (it is SubmissionRootTail) {
            currentScore = it.score
        }
        stateLineScoreLabel.clear()
        stateLineScoreLabel.append("Arena score: ")
        val scoreFontStyle =
            if (it is SubmissionRootTail)
                SimpleTextAttributes(
                    SimpleTextAttributes.STYLE_BOLD,
                    if (currentScore == maxScore) JBColor.green else JBColor.red
                )
            else
                SimpleTextAttributes.GRAYED_ATTRIBUTES
        stateLineScoreLabel.append(currentScore.toString(), scoreFontStyle)
        stateLineScoreLabel.append(" / $maxScore ")
    }

    /**
     * onEach is lazy: nothing in tapEvents runs until the console's converter collects this flow.
     */
    private val result = tapEvents(result)

    override fun execute(executor: Executor?, runner: ProgramRunner<*>): ExecutionResult {

        val handler = MyEmptyProcessHandler()
        val consoleProperties =
            ArenaTestConsoleProperties(handler, result, project, runProfile, "Arena Test Framework", executor!!)
        val console =
            SMTestRunnerConnectionUtil.createConsole("Arena Test Framework", consoleProperties)

        // If the console component is not this form, the default renderer is kept and no score
        // label appears.
        if (console.component is SMTestRunnerResultsForm) {
            val consoleView = console.component as SMTestRunnerResultsForm

            consoleView.treeView?.let { tree ->
                tree.setCellRenderer(ArenaTestTreeRenderer(consoleView.properties))
            }

            injectScoreToTestStatusLine(consoleView)
        }

        console.attachToProcess(handler)

        return DefaultExecutionResult(console, handler)
    }

    /**
     * This expects the status line to use a BorderLayout whose CENTER holds a JPanel. Any other
     * layout makes the casts throw ClassCastException.
     */
    private fun injectScoreToTestStatusLine(consoleView: SMTestRunnerResultsForm) {
        val statusLinePan: JPanel = consoleView.statusLine
        val statusLinePanLayout = statusLinePan.layout as BorderLayout
        val statusLineLeftPan = statusLinePanLayout.getLayoutComponent(BorderLayout.CENTER) as JPanel
        // Index 0 places the score ahead of the existing status components.
        statusLineLeftPan.add(stateLineScoreLabel, 0)
    }

    /**
     * Stands in for a process, since results come from the event flow and not from a running
     * program. Destroying reports exit code 1 and detaching reports exit code 0.
     */
    private class MyEmptyProcessHandler : ProcessHandler() {

        override fun destroyProcessImpl() {
            notifyProcessTerminated(1)
        }

        override fun detachProcessImpl() {
            notifyProcessTerminated(0)
        }

        /**
         * Returning false makes destroy, not detach, the default way to stop.
         */
        override fun detachIsDefault(): Boolean {
            return false
        }

        override fun getProcessInput(): OutputStream? {
            return null
        }
    }
}
