// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util

object PlatformUtils {
    /** The IDE's platform prefix: system property idea.platform.prefix, "Idea" when unset. */
    @JvmStatic
    fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "Idea")
}
