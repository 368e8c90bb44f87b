// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ide.impl

import com.intellij.ide.RecentProjectsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.projectImport.ProjectOpenedCallback
import java.nio.file.Path

class OpenProjectTask(val forceOpenInNewFrame: Boolean = false, val callback: ProjectOpenedCallback? = null)

object ProjectUtil {
    /** Every project opens in a frame of its own; an already open folder is brought back. */
    @JvmStatic
    fun openOrImport(path: Path, options: OpenProjectTask): Project {
        val folder = path.toAbsolutePath().toString()
        ProjectManager.getInstance().openProjects.firstOrNull { it.basePath == folder }?.let { return it }
        RecentProjectsManager.getInstance().addPath(folder)
        return ProjectManager.getInstance().openProject(folder, options.callback)
    }
}
