// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project

class ExecutionEnvironment(
    val project: Project,
    val executor: Executor,
    val runProfile: RunProfile,
    val runner: ProgramRunner<*>,
    internal val callback: (RunContentDescriptor) -> Unit = {},
)

class ExecutionEnvironmentBuilder private constructor(
    private val project: Project,
    private val executor: Executor,
    private val profile: RunProfile,
) {
    /** The callback receives the descriptor of the started run. */
    fun build(callback: (RunContentDescriptor) -> Unit = {}) =
        ExecutionEnvironment(project, executor, profile, DefaultProgramRunner, callback)

    companion object {
        @JvmStatic
        fun create(project: Project, executor: Executor, profile: RunProfile) =
            ExecutionEnvironmentBuilder(project, executor, profile)
    }
}
