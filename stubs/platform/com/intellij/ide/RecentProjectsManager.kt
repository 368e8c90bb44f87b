// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls, kept in a file.
package com.intellij.ide

import com.intellij.openapi.application.PathManager
import java.io.File

class RecentProjectsManager private constructor() {
    private val file get() = File(PathManager.getConfigPath(), "recentProjects.txt")

    val recentPaths: List<String> get() = if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()

    fun addPath(path: String) = save(listOf(path) + (recentPaths - path))

    fun removePath(path: String) = save(recentPaths - path)

    private fun save(paths: List<String>) {
        file.parentFile.mkdirs()
        file.writeText(paths.joinToString("\n"))
    }

    companion object {
        private val instance = RecentProjectsManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
