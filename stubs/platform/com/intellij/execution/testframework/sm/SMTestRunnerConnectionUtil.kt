// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.testframework.sm

import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.ui.ConsoleView

/** Properties that bring their own converter of process events into test events. */
interface SMCustomMessagesParsing {
    fun createTestEventsConverter(
        testFrameworkName: String,
        consoleProperties: TestConsoleProperties,
    ): OutputToGeneralTestEventsConverter
}

object SMTestRunnerConnectionUtil {
    /** A test console whose converter feeds its tree and output once a process is attached. */
    @JvmStatic
    fun createConsole(testFrameworkName: String, consoleProperties: TestConsoleProperties): ConsoleView {
        val console = consoleProperties.createConsole() as SMTRunnerConsoleView
        console.converter = (consoleProperties as? SMCustomMessagesParsing)
            ?.createTestEventsConverter(testFrameworkName, consoleProperties)
            ?: OutputToGeneralTestEventsConverter(testFrameworkName, consoleProperties)
        return console
    }
}
