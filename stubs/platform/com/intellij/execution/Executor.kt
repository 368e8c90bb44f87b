// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView

abstract class Executor(val id: String)

interface ExecutionResult {
    val executionConsole: ConsoleView
    val processHandler: ProcessHandler
}

class DefaultExecutionResult(
    override val executionConsole: ConsoleView,
    override val processHandler: ProcessHandler,
) : ExecutionResult
