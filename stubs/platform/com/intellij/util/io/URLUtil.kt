// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util.io

import java.net.URLEncoder

object URLUtil {
    /** Encodes like JavaScript's encodeURIComponent. */
    @JvmStatic
    fun encodeURIComponent(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
        .replace("+", "%20").replace("%21", "!").replace("%27", "'")
        .replace("%28", "(").replace("%29", ")").replace("%7E", "~")
}
