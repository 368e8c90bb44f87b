// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.ui.panel

import com.intellij.util.ui.UIUtil
import javax.swing.JLabel

object ComponentPanelBuilder {
    /** A one-line comment: a small grey label. */
    @JvmStatic
    fun createNonWrappingCommentComponent(text: String): JLabel = JLabel(text).apply {
        font = font.deriveFont(font.size2D - 1f)
        foreground = UIUtil.getInactiveTextColor()
    }
}
