// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import java.awt.GraphicsEnvironment
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import java.awt.BorderLayout

class ProcessCanceledException : RuntimeException("cancelled")

interface ProgressIndicator {
    var text: String?
    var text2: String?
    var fraction: Double
    var isIndeterminate: Boolean
    val isCanceled: Boolean

    fun cancel()

    fun checkCanceled() {
        if (isCanceled) throw ProcessCanceledException()
    }
}

open class ProgressIndicatorBase : ProgressIndicator {
    override var text: String? = null
    override var text2: String? = null
    override var fraction = 0.0
    override var isIndeterminate = true
    @Volatile
    override var isCanceled = false

    override fun cancel() {
        isCanceled = true
    }
}

abstract class Task(val project: Project?, val title: String, val canBeCancelled: Boolean) {
    abstract fun run(indicator: ProgressIndicator)

    abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled)

    abstract class Modal(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled)
}

/** Runs each task on a pooled thread; a modal task shows a dialog with its progress until it ends. */
class ProgressManager {
    /** The background tasks that are running, with their indicators; a project's status bar offers to cancel them. */
    val running: MutableMap<Task, ProgressIndicator> = java.util.concurrent.ConcurrentHashMap()

    /**
     * The platform blocks the caller until a modal task ends, but this stub returns at once for
     * every task, and the modal dialog opens only later on the Swing thread.
     */
    fun run(task: Task) {
        val indicator = ProgressIndicatorBase()
        if (task !is Task.Modal) running[task] = indicator
        val dialog = if (task is Task.Modal && !GraphicsEnvironment.isHeadless()) ProgressDialog(task, indicator) else null
        println("[progress] ${task.title}")
        val done = java.util.concurrent.atomic.AtomicBoolean()
        AppExecutorUtil.getAppExecutorService().submit {
            try {
                task.run(indicator)
            } catch (e: ProcessCanceledException) {
                println("[progress] ${task.title}: cancelled")
            } finally {
                running.remove(task)
                done.set(true)
                dialog?.let { SwingUtilities.invokeLater { it.dispose() } }
            }
        }
        dialog?.let { SwingUtilities.invokeLater { if (!done.get()) it.isVisible = true } }
    }

    private class ProgressDialog(task: Task, indicator: ProgressIndicator) : JDialog(null as java.awt.Frame?, task.title, true) {
        init {
            contentPane = JPanel(BorderLayout(8, 8)).apply {
                add(JLabel(task.title), BorderLayout.NORTH)
                // Unlike the platform's progress window, this dialog never shows the indicator's
                // text, text2 or fraction: the bar stays indeterminate and the label shows only
                // the title.
                add(JProgressBar().apply { isIndeterminate = true }, BorderLayout.CENTER)
                if (task.canBeCancelled) add(JButton("Cancel").apply { addActionListener { indicator.cancel() } }, BorderLayout.SOUTH)
            }
            defaultCloseOperation = DISPOSE_ON_CLOSE
            pack()
            setLocationRelativeTo(null)
        }
    }

    companion object {
        private val instance = ProgressManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
