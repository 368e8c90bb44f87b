// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

object JBColor {
    @JvmField val green: Color = Color(0x2e, 0x8b, 0x2e)
    @JvmField val red: Color = Color.red
    @JvmField val gray: Color = Color.gray

    @JvmStatic
    fun foreground(): Color = UIManager.getColor("Label.foreground") ?: Color.black
}
