/*
 * Dialog base that runs suspend actions on the UI thread and switches a busy state, defined by the
 * subclass, on while each action runs and off when it ends.
 */
package sk.torvevel.kpi.arena.intellij.common

import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class BusyDialog(
    project: Project? = null,
    canBeParent: Boolean = false
) : DialogWrapper(project, canBeParent) {

    protected abstract fun setBusy(busy: Boolean)

    /**
     * ModalityState.any() lets these coroutines dispatch even while a modal dialog is open.
     */
    private val uiScope: CoroutineScope = CoroutineScope(
        AppUIExecutor.onUiThread(ModalityState.any()).coroutineDispatchingContext()
    )

    init {
        // running actions are cancelled when the dialog is disposed
        Disposer.register(disposable) { uiScope.cancel() }
    }

    protected fun launchBusy(action: suspend () -> Unit): Job {
        return uiScope.launch {
            setBusy(true)
            try {
                action()
            } finally {
                setBusy(false)
            }
        }
    }
}
