/*
 * Configures the SM test runner so its events come from the submission flow instead of from parsed
 * process output. createTestEventsConverter passes the handler and flow into
 * ArenaToGeneralTestEventsConverter, which feeds the test tree. The init block keeps passed tests
 * visible. The overrides keep the tree from being id-based and stop the start time from being
 * printed. createConsole only defers to the superclass.
 */
package sk.torvevel.kpi.arena.intellij.submission.execution

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.SMCustomMessagesParsing
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import sk.torvevel.kpi.arena.intellij.submission.SubmissionEvent

class ArenaTestConsoleProperties(
    val handler: ProcessHandler,
    val result: Flow<SubmissionEvent>,
    project: Project, config: RunProfile, testFrameworkName: String, executor: Executor
) : SMTRunnerConsoleProperties(project, config, testFrameworkName, executor), SMCustomMessagesParsing {

    /**
     * Runs at construction, so passed tests stay visible in every console built from these
     * properties.
     */
    init {
        setValueOf(HIDE_PASSED_TESTS, false)
    }

    override fun createTestEventsConverter(
        testFrameworkName: String,
        consoleProperties: TestConsoleProperties
    ): OutputToGeneralTestEventsConverter =
        ArenaToGeneralTestEventsConverter(project, handler, result, testFrameworkName, consoleProperties)

    override fun isIdBasedTestTree(): Boolean {
        return false
    }

    override fun isPrintTestingStartedTime(): Boolean {
        return false
    }

    override fun createConsole(): ConsoleView {
        return super.createConsole()
    }
}
