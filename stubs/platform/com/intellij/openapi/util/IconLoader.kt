// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.util

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object IconLoader {
    /** Swing cannot draw the SVG resources, so a found icon is a blank 16x16 one; a missing one fails. */
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon {
        requireNotNull(aClass.getResource(path)) { "Icon resource $path not found (looked up from ${aClass.name})" }
        return object : Icon {
            override fun getIconWidth() = 16
            override fun getIconHeight() = 16
            override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
            override fun toString() = path
        }
    }
}
