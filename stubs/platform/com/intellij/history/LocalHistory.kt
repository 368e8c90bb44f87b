// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.history

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the user labels in a list and prints them. */
class LocalHistory private constructor() {
    val labels: MutableList<Pair<Project, String>> = CopyOnWriteArrayList()

    fun putUserLabel(project: Project, name: String) {
        labels += project to name
        println("[local history] ${project.name}: $name")
    }

    companion object {
        private val instance = LocalHistory()

        @JvmStatic
        fun getInstance() = instance
    }
}
