// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util.ui

import java.awt.Dimension
import java.awt.Insets
import javax.swing.border.EmptyBorder

/** Sizes in pixels (no scaling here). */
object JBUI {
    @JvmStatic
    fun insets(top: Int, left: Int, bottom: Int, right: Int) = Insets(top, left, bottom, right)

    @JvmStatic
    fun size(width: Int, height: Int) = Dimension(width, height)

    object Borders {
        @JvmStatic
        fun empty() = empty(0, 0, 0, 0)

        @JvmStatic
        fun empty(offset: Int) = empty(offset, offset, offset, offset)

        @JvmStatic
        fun empty(top: Int, left: Int, bottom: Int, right: Int) = EmptyBorder(top, left, bottom, right)

        @JvmStatic
        fun emptyRight(offset: Int) = empty(0, 0, 0, offset)
    }
}
