// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.MessageBus
import java.awt.EventQueue
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/** The application: its services (from plugin.xml) and its bus; the UI thread is Swing's. */
class Application : ComponentManagerImpl("applicationService") {
    override val owner: Project? = null
    override val messageBus = MessageBus()

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

    fun invokeAndWait(runnable: Runnable) =
        if (EventQueue.isDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)

    fun isDispatchThread() = EventQueue.isDispatchThread()

    fun <T> runWriteAction(computable: Computable<T>): T = synchronized(this) { computable.compute() }
}

object ApplicationManager {
    private val instance by lazy { Application() }

    @JvmStatic
    fun getApplication(): Application = instance
}

fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable(action))

/** Modal dialogs run their own event loop, so one state serves all. */
class ModalityState private constructor() {
    companion object {
        private val state = ModalityState()

        @JvmStatic
        fun defaultModalityState() = state

        @JvmStatic
        fun any() = state
    }
}

class AppUIExecutor private constructor() {
    val dispatcher: CoroutineContext = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
    }

    companion object {
        @JvmStatic
        fun onUiThread(state: ModalityState) = AppUIExecutor()
    }
}

/** Where the stand-in keeps what must survive a restart (passwords, properties, recent projects). */
object PathManager {
    @JvmStatic
    fun getConfigPath(): String =
        System.getProperty("idea.config.path") ?: (System.getProperty("user.home") + "/.arena-standin/config")
}
