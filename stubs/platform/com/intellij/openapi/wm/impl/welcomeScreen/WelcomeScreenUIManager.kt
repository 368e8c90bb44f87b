// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.wm.impl.welcomeScreen

import java.awt.Color
import javax.swing.UIManager

/** The welcome screen's list colours, taken from the look and feel's list colours. */
object WelcomeScreenUIManager {
    @JvmStatic
    fun getProjectsBackground(): Color = UIManager.getColor("List.background") ?: Color.white

    @JvmStatic
    fun getProjectsSelectionBackground(hasFocus: Boolean): Color =
        (if (hasFocus) UIManager.getColor("List.selectionBackground") else UIManager.getColor("List.selectionInactiveBackground"))
            ?: Color.lightGray

    @JvmStatic
    fun getProjectsSelectionForeground(isSelected: Boolean, hasFocus: Boolean): Color =
        (if (isSelected && hasFocus) UIManager.getColor("List.selectionForeground") else UIManager.getColor("List.foreground"))
            ?: Color.black
}
