// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui

import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Font
import javax.swing.JLabel

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    companion object {
        const val STYLE_PLAIN = Font.PLAIN
        const val STYLE_BOLD = Font.BOLD

        @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
        @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, UIUtil.getInactiveTextColor())
        @JvmField val LINK_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color(0x28, 0x6b, 0xc4))
    }
}

/** A label that shows the appended fragments, each in its own style, as HTML. */
open class SimpleColoredComponent : JLabel() {
    private val fragments = StringBuilder()

    open fun clear() {
        fragments.setLength(0)
        text = ""
    }

    fun append(fragment: String) = append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES)

    open fun append(fragment: String, attributes: SimpleTextAttributes) {
        var html = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        attributes.fgColor?.let { html = "<font color='#%06x'>%s</font>".format(it.rgb and 0xffffff, html) }
        if (attributes.style and Font.BOLD != 0) html = "<b>$html</b>"
        if (attributes.style and Font.ITALIC != 0) html = "<i>$html</i>"
        fragments.append(html)
        text = "<html>$fragments</html>"
    }
}
