// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import javax.swing.Icon

interface RunProfile {
    fun getIcon(): Icon?

    fun getName(): String

    /** Null means there is nothing to run. */
    fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}

interface RunProfileState {
    fun execute(executor: Executor?, runner: ProgramRunner<*>): ExecutionResult?
}
