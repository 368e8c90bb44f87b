// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultRunExecutor private constructor() : Executor("Run") {
    companion object {
        private val instance = DefaultRunExecutor()

        @JvmStatic
        fun getRunExecutorInstance(): Executor = instance
    }
}
