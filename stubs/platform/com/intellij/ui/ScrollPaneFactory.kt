// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui

import com.intellij.ui.components.JBScrollPane
import java.awt.Component
import javax.swing.JScrollPane

object ScrollPaneFactory {
    @JvmStatic
    fun createScrollPane(view: Component?): JScrollPane = JBScrollPane(view)
}
