// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.testframework.sm.runner

/** A test or suite in the results tree; changed on the Swing thread only. */
class SMTestProxy(val name: String, val isSuite: Boolean, val metainfo: String?) {
    enum class State { RUNNING, PASSED, FAILED, ERROR, TERMINATED }

    @Volatile
    var state: State = State.RUNNING
        internal set

    @Volatile
    var duration: Long? = null
        internal set

    /** Everything printed while this test ran. */
    val output = StringBuffer()

    val isDefect get() = state == State.FAILED || state == State.ERROR

    override fun toString() = name
}

/** The user object of every results tree node. */
class SMTRunnerNodeDescriptor(val element: SMTestProxy) {
    override fun toString() = element.name
}
