// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.configurationStore

object StoreUtil {
    /** Nothing unsaved exists in the stand-in (files are written straight to disk), so nothing is saved. */
    @JvmStatic
    fun saveDocumentsAndProjectsAndApp(forceSavingAllSettings: Boolean) {}
}
