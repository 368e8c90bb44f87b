package sk.torvevel.kpi.arena.intellij.common

import java.util.ResourceBundle

internal object ArenaBundle {
    const val BUNDLE_NAME = "bundle.ArenaBundle"
    /**
     * Loaded once on first use; a missing bundle throws MissingResourceException.
     */
    val BUNDLE: ResourceBundle = ResourceBundle.getBundle(BUNDLE_NAME)
}
