// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/**
 * Unlike the platform's icons, which are loaded from image files, these are plain grey shapes
 * drawn at 16x16.
 */
object AllIcons {
    object Actions {
        @JvmField val Refresh: Icon = PlainIcon {
            it.drawArc(3, 3, 10, 10, 90, 270)
            it.fillPolygon(intArrayOf(8, 12, 8), intArrayOf(0, 3, 6), 3)
        }
    }

    object General {
        @JvmField val User: Icon = PlainIcon {
            it.fillOval(5, 1, 6, 6)
            it.fillArc(2, 8, 12, 14, 0, 180)
        }
    }
}

/** A 16x16 grey drawing. */
private class PlainIcon(private val draw: (Graphics2D) -> Unit) : Icon {
    override fun getIconWidth() = 16

    override fun getIconHeight() = 16

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        g2.translate(x, y)
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = Color.gray
        draw(g2)
        g2.dispose()
    }
}
