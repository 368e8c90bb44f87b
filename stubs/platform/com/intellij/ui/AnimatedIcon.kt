// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** A still spinner: a small grey ring with a dark quarter. */
open class AnimatedIcon : Icon {
    override fun getIconWidth() = 16

    override fun getIconHeight() = 16

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = Color.lightGray
        g.drawOval(x + 2, y + 2, 11, 11)
        g.color = Color.gray
        g.drawArc(x + 2, y + 2, 11, 11, 0, 90)
    }

    class Default : AnimatedIcon()
}
