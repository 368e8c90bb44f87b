// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.runners

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project
import java.awt.EventQueue
import javax.swing.JComponent
import javax.swing.SwingUtilities

interface ProgramRunner<S> {
    /**
     * Gets the profile's state (null: nothing runs), executes it, hands the descriptor to the
     * environment's callback, shows the console in the project's Run area and starts the process.
     */
    fun execute(environment: ExecutionEnvironment) {
        val profile = environment.runProfile
        val state = profile.getState(environment.executor, environment) ?: return
        val result = state.execute(environment.executor, this) ?: return
        val component = result.executionConsole.component
        val descriptor = RunContentDescriptor(result.executionConsole, result.processHandler, component, profile.getName())
        environment.callback(descriptor)
        val show = Runnable { RunContentHook.show(environment.project, profile.getName(), component) { execute(environment) } }
        if (EventQueue.isDispatchThread()) show.run() else SwingUtilities.invokeAndWait(show)
        result.processHandler.startNotify()
    }
}

object DefaultProgramRunner : ProgramRunner<Any>

/** Set by the host program: shows a console (with its title and a way to run it again) in the project's Run area, on the Swing thread. */
object RunContentHook {
    @Volatile
    var show: (Project, String, JComponent, rerun: () -> Unit) -> Unit = { _, _, _, _ -> }
}
