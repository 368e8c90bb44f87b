// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
    fun runActivity(project: Project)

    interface DumbAware : StartupActivity, com.intellij.openapi.project.DumbAware
}
