/*
 * Loads the plugin's message bundle once and returns localized strings from it, with any params
 * substituted into the message found under the key.
 */
package sk.torvevel.kpi.arena.intellij.common

import com.intellij.AbstractBundle
import java.util.ResourceBundle
import org.jetbrains.annotations.PropertyKey

internal object ArenaBundle {
    const val BUNDLE_NAME = "bundle.ArenaBundle"
    val BUNDLE: ResourceBundle = ResourceBundle.getBundle(BUNDLE_NAME)
}

fun arenaMessage(@PropertyKey(resourceBundle = ArenaBundle.BUNDLE_NAME) key: String, vararg params: Any): String {
    return AbstractBundle.message(ArenaBundle.BUNDLE, key, *params)
}
