@file:JvmName("ArenaBundleKt")

package sk.torvevel.kpi.arena.intellij.common

import com.intellij.AbstractBundle
import org.jetbrains.annotations.PropertyKey

/**
 * Params fill the numbered placeholders of the message stored under key.
 */
fun arenaMessage(@PropertyKey(resourceBundle = ArenaBundle.BUNDLE_NAME) key: String, vararg params: Any): String {
    return AbstractBundle.message(ArenaBundle.BUNDLE, key, *params)
}
