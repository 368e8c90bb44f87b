// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
