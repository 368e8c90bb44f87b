// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util

import java.io.File

object PathUtil {
    @JvmStatic
    fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar)
}
