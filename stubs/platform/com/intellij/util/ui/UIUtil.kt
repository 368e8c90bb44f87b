// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.UIManager

object UIUtil {
    @JvmStatic
    fun getInactiveTextColor(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.gray

    /** The component and all its descendants, parents first. */
    @JvmStatic
    fun uiTraverser(component: Component?): Iterable<Component> = buildList {
        fun walk(c: Component) {
            add(c)
            if (c is Container) c.components.forEach { walk(it) }
        }
        component?.let { walk(it) }
    }
}
