// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

object AbstractBundle {
    /** The message under [key], formatted by MessageFormat (so a quote is written '' in the bundle). */
    @JvmStatic
    fun message(bundle: ResourceBundle, key: String, vararg params: Any): String =
        MessageFormat.format(bundle.getString(key), *params)
}
