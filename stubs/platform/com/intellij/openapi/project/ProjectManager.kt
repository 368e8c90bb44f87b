// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls, and the host's opening and closing.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import com.intellij.projectImport.ProjectOpenedCallback
import java.util.concurrent.CopyOnWriteArrayList

class ProjectManager {
    private val listeners = CopyOnWriteArrayList<ProjectManagerListener>()
    val openProjects = CopyOnWriteArrayList<Project>()

    /** Called when a project frame opens or closes (the host shows it). */
    var frames: ((Project, Boolean) -> Unit)? = null

    fun addProjectManagerListener(listener: ProjectManagerListener) {
        listeners += listener
    }

    fun openProject(path: String, callback: ProjectOpenedCallback?): Project {
        val project = ProjectImpl(path)
        openProjects += project
        callback?.projectOpened(project, null)
        PluginDescriptor.extensions("postStartupActivity").forEach { it.instance<StartupActivity>("implementation").runActivity(project) }
        frames?.invoke(project, true)
        return project
    }

    /** Asks the vetoing listeners first; false when one of them keeps the project open. */
    fun closeAndDispose(project: Project): Boolean {
        if (listeners.filterIsInstance<VetoableProjectManagerListener>().any { !it.canClose(project) }) return false
        openProjects -= project
        frames?.invoke(project, false)
        listeners.forEach { it.projectClosed(project) }
        Disposer.dispose(project)
        return true
    }

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
