// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The platform's ToolWindow declares many more members than these, such as show, hide, isVisible
 * and getComponent.
 */
interface ToolWindow {
    val disposable: Disposable
    val contentManager: ContentManager

    fun activate(runnable: Runnable?)

    fun setAvailable(available: Boolean)
}

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

    fun shouldBeAvailable(project: Project) = true
}

/** A tool window registered in plugin.xml; its content is made the first time it is shown. */
class ToolWindowImpl(private val project: Project, val id: String, private val factory: ToolWindowFactory) : ToolWindow {
    override val disposable = object : Disposable { override fun dispose() {} }.also { Disposer.register(project, it) }
    override val contentManager = ContentManager()
    var isAvailable = factory.shouldBeAvailable(project)
        private set
    var isActive = false
        private set
    private var hasContent = false

    override fun setAvailable(available: Boolean) {
        isAvailable = available
        ToolWindowManager.getInstance(project).changed(this)
    }

    override fun activate(runnable: Runnable?) {
        if (!hasContent) {
            hasContent = true
            factory.createToolWindowContent(project, this)
        }
        isAvailable = true
        isActive = true
        ToolWindowManager.getInstance(project).changed(this)
        runnable?.run()
    }
}

class ToolWindowManager(private val project: Project) {
    private val toolWindows by lazy {
        PluginDescriptor.extensions("toolWindow").map { ToolWindowImpl(project, it["id"]!!, it.instance("factoryClass")) }
    }

    /** The host's frame follows the tool windows through these. */
    val listeners = CopyOnWriteArrayList<(ToolWindowImpl) -> Unit>()

    val toolWindowIds get() = toolWindows.map { it.id }

    fun getToolWindow(id: String): ToolWindow? = toolWindows.firstOrNull { it.id == id }

    internal fun changed(toolWindow: ToolWindowImpl) = listeners.forEach { it(toolWindow) }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}
