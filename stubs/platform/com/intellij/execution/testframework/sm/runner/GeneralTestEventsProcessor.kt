// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.testframework.sm.runner.events.TestFailedEvent
import com.intellij.execution.testframework.sm.runner.events.TestFinishedEvent
import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.execution.testframework.sm.runner.events.TestStartedEvent
import com.intellij.execution.testframework.sm.runner.events.TestSuiteFinishedEvent
import com.intellij.execution.testframework.sm.runner.events.TestSuiteStartedEvent
import com.intellij.openapi.util.Key

/** Receives test events from any thread. */
interface GeneralTestEventsProcessor {
    fun onSuiteStarted(event: TestSuiteStartedEvent)
    fun onSuiteFinished(event: TestSuiteFinishedEvent)
    fun onTestStarted(event: TestStartedEvent)
    fun onTestFinished(event: TestFinishedEvent)
    fun onTestFailure(event: TestFailedEvent)
    fun onTestOutput(event: TestOutputEvent)

    /** Text not attributed to a test, printed in the style registered for the key. */
    fun onUncapturedOutput(text: String, outputType: Key<*>)
}
