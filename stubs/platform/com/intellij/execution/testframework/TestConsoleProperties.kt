// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.testframework

import com.intellij.execution.Executor
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

/** Settings of a test console. */
open class TestConsoleProperties(val project: Project, val executor: Executor) {
    private val values = ConcurrentHashMap<Key<*>, Any>()

    fun <T : Any> setValueOf(property: Key<T>, value: T) {
        values[property] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValueOf(property: Key<T>): T? = values[property] as T?

    open fun createConsole(): ConsoleView = SMTRunnerConsoleView(this)

    companion object {
        /** Passed tests leave the tree once they finish. */
        @JvmField
        val HIDE_PASSED_TESTS = Key<Boolean>("HIDE_PASSED_TESTS")
    }
}
