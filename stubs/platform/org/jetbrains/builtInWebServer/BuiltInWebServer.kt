// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package org.jetbrains.builtInWebServer

import java.util.UUID

private val token = UUID.randomUUID().toString()

/** The token that signs built-in server URLs; the same for the whole session. */
fun acquireToken(): String = token
