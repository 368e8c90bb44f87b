// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.ui

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Key
import java.awt.Color
import java.awt.Font
import java.util.concurrent.ConcurrentHashMap

/** A named style for console text. Keys stand for their TextAttributes here. */
class ConsoleViewContentType(val name: String, val attributes: TextAttributes) {
    override fun toString() = name

    companion object {
        @JvmField
        val USER_INPUT_KEY = TextAttributes(Color(0x1F, 0x8A, 0x3B)).apply { fontType = Font.ITALIC }

        @JvmField
        val ERROR_OUTPUT_KEY = TextAttributes(Color(0xC8, 0x28, 0x28))

        @JvmField
        val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", TextAttributes())

        @JvmField
        val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT", ERROR_OUTPUT_KEY)

        private val registered = ConcurrentHashMap<Key<*>, ConsoleViewContentType>()

        @JvmStatic
        fun registerNewConsoleViewType(key: Key<*>, type: ConsoleViewContentType) {
            registered[key] = type
        }

        /** The type registered for the key; unregistered keys print as normal output. */
        @JvmStatic
        fun getConsoleViewType(key: Key<*>): ConsoleViewContentType = registered[key] ?: NORMAL_OUTPUT
    }
}
