// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.process

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

/** Coloured console text styles. */
object ConsoleHighlighter {
    @JvmField val RED = type("RED", Color(0xC8, 0x28, 0x28))
    @JvmField val GREEN = type("GREEN", Color(0x1F, 0x8A, 0x3B))
    @JvmField val YELLOW = type("YELLOW", Color(0xB0, 0x80, 0x00))
    @JvmField val BLUE = type("BLUE", Color(0x20, 0x50, 0xC8))
    @JvmField val MAGENTA = type("MAGENTA", Color(0xA0, 0x30, 0xA8))
    @JvmField val CYAN = type("CYAN", Color(0x00, 0x88, 0x99))
    @JvmField val GRAY = type("GRAY", Color(0x80, 0x80, 0x80))

    private fun type(name: String, color: Color) = ConsoleViewContentType(name, TextAttributes(color))
}
