// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.projectImport

import com.intellij.openapi.project.Project

fun interface ProjectOpenedCallback {
    fun projectOpened(project: Project, module: Any?)
}
