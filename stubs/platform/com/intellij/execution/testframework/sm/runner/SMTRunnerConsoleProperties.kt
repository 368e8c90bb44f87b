// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.openapi.project.Project

open class SMTRunnerConsoleProperties(
    project: Project,
    val configuration: RunProfile,
    val testFrameworkName: String,
    executor: Executor,
) : TestConsoleProperties(project, executor) {
    /** True: events find their test by id; false: by name. */
    open fun isIdBasedTestTree(): Boolean = true

    /** Whether the console starts with a "Testing started at" line. */
    open fun isPrintTestingStartedTime(): Boolean = true
}
