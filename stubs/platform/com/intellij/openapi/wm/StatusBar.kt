// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.Timer
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

/**
 * Only the project is exposed, while the platform's StatusBar also declares members such as
 * addWidget, updateWidget and setInfo.
 */
interface StatusBar : Disposable {
    val project: Project?
}

interface StatusBarWidget : Disposable {
    fun ID(): String

    fun getPresentation(): WidgetPresentation?

    fun install(statusBar: StatusBar) {}

    interface WidgetPresentation

    object WidgetBorder {
        @JvmField
        val WIDE: Border = EmptyBorder(0, 6, 0, 6)
    }
}

interface CustomStatusBarWidget : StatusBarWidget {
    fun getComponent(): JComponent
}

interface StatusBarWidgetFactory {
    fun getId(): String
    fun getDisplayName(): String
    fun isAvailable(project: Project): Boolean
    fun createWidget(project: Project): StatusBarWidget
    fun disposeWidget(widget: StatusBarWidget)
    fun canBeEnabledOn(statusBar: StatusBar): Boolean
}

/**
 * A frame's status bar: a Cancel button for the project's running background task that can be cancelled, and the
 * registered widgets, added and removed as their factories allow, checked every second.
 */
class StatusBarImpl(override val project: Project) : StatusBar {
    val component = JPanel(FlowLayout(FlowLayout.RIGHT, 4, 2))
    private val factories = PluginDescriptor.extensions("statusBarWidgetFactory").map { it.instance<StatusBarWidgetFactory>("implementation") }
    private val widgets = mutableMapOf<StatusBarWidgetFactory, StatusBarWidget>()
    /**
     * Widgets are found by polling the factories every second, while the platform updates status
     * bar widgets when it is told to rather than on a timer.
     */
    private val timer = Timer(1000) { update() }
    private var progress: ProgressIndicator? = null
    private val cancel = JButton().apply { addActionListener { progress?.cancel() } }

    init {
        component.add(cancel)
        update()
        timer.start()
    }

    fun update() {
        if (project.isDisposed) return
        val task = ProgressManager.getInstance().running.entries.firstOrNull { it.key.project == project && it.key.canBeCancelled }
        progress = task?.value
        cancel.text = "Cancel: ${task?.key?.title}"
        cancel.isVisible = task != null
        for (factory in factories) {
            val shown = widgets[factory]
            val available = factory.isAvailable(project) && factory.canBeEnabledOn(this)
            if (available && shown == null) {
                val widget = factory.createWidget(project)
                widgets[factory] = widget
                widget.install(this)
                (widget as? CustomStatusBarWidget)?.let { component.add(it.getComponent()) }
            } else if (!available && shown != null) {
                widgets.remove(factory)
                (shown as? CustomStatusBarWidget)?.let { component.remove(it.getComponent()) }
                factory.disposeWidget(shown)
            }
        }
        component.revalidate()
    }

    override fun dispose() {
        timer.stop()
        widgets.forEach { (factory, widget) -> factory.disposeWidget(widget) }
    }
}

class WindowManager {
    /**
     * The first visible AWT frame of any kind is returned here, which can be the welcome frame,
     * while the platform looks only at IDE frames.
     */
    fun findVisibleFrame() = java.awt.Frame.getFrames().firstOrNull { it.isVisible }

    companion object {
        private val instance = WindowManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface WelcomeScreenTab {
    val title: String

    fun getAssociatedComponent(): JComponent
}

interface WelcomeTabFactory {
    fun createWelcomeTab(parentDisposable: Disposable): WelcomeScreenTab
}
