// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import javax.swing.JComponent

interface ConsoleView {
    val component: JComponent

    /** The console follows the handler: it starts showing events when the handler starts. */
    fun attachToProcess(processHandler: ProcessHandler)
}

class RunContentDescriptor(
    val executionConsole: ConsoleView,
    val processHandler: ProcessHandler?,
    val component: JComponent,
    val displayName: String,
)
