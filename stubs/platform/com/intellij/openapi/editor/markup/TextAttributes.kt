// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.editor.markup

import java.awt.Color
import java.awt.Font

class TextAttributes(var foregroundColor: Color? = null) {
    /** Font.PLAIN, Font.BOLD, Font.ITALIC or BOLD or ITALIC. */
    var fontType: Int = Font.PLAIN
    var effectType: EffectType? = null
    var effectColor: Color? = null
}

enum class EffectType {
    LINE_UNDERSCORE
}
