// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.process

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** A process's life: started once, terminated once; listeners hear both on the calling thread. */
abstract class ProcessHandler {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val started = AtomicBoolean()
    private val terminated = AtomicBoolean()

    val isProcessTerminated: Boolean get() = terminated.get()

    fun startNotify() {
        if (started.compareAndSet(false, true)) listeners.forEach { it.startNotified(ProcessEvent(this)) }
    }

    fun destroyProcess() {
        if (!isProcessTerminated) destroyProcessImpl()
    }

    fun detachProcess() {
        if (!isProcessTerminated) detachProcessImpl()
    }

    protected fun notifyProcessTerminated(exitCode: Int) {
        if (terminated.compareAndSet(false, true)) listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode)) }
    }

    fun addProcessListener(listener: ProcessListener) {
        listeners.add(listener)
    }

    /** The listener is removed when the parent is disposed. */
    fun addProcessListener(listener: ProcessListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    protected abstract fun destroyProcessImpl()

    protected abstract fun detachProcessImpl()

    /** Whether stopping detaches (true) or destroys (false) the process. */
    abstract fun detachIsDefault(): Boolean

    abstract fun getProcessInput(): OutputStream?
}

interface ProcessListener {
    fun startNotified(event: ProcessEvent) {}

    fun processTerminated(event: ProcessEvent) {}
}

abstract class ProcessAdapter : ProcessListener

class ProcessEvent(val processHandler: ProcessHandler, val exitCode: Int = 0)
