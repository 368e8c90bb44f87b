// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.testframework.sm.runner.events

import jetbrains.buildServer.messages.serviceMessages.TestFailed

abstract class TreeNodeEvent(val name: String, val id: String?)

class TestSuiteStartedEvent(name: String, id: String?, val metainfo: String?) : TreeNodeEvent(name, id)

class TestSuiteFinishedEvent(name: String) : TreeNodeEvent(name, null)

class TestStartedEvent(name: String, id: String?, val metainfo: String?) : TreeNodeEvent(name, id)

class TestFinishedEvent(name: String, id: String?, val duration: Long?) : TreeNodeEvent(name, id)

class TestOutputEvent(name: String, val text: String, val isStdOut: Boolean) : TreeNodeEvent(name, null)

/** A failure; with actual and expected texts it is a comparison failure. */
class TestFailedEvent(
    name: String,
    id: String?,
    val message: String,
    val stackTrace: String?,
    val isTestError: Boolean,
    val actual: String?,
    val expected: String?,
    val expectedFilePath: String?,
    val actualFilePath: String?,
    val expectedFileTemp: Boolean,
    val actualFileTemp: Boolean,
    val duration: Long?,
) : TreeNodeEvent(name, id) {
    constructor(testFailed: TestFailed, testError: Boolean) :
        this(testFailed.testName, null, testFailed.failureMessage, null, testError, null, null, null, null, false, false, null)
}
