// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel

open class NonOpaquePanel(layout: LayoutManager = BorderLayout()) : JPanel(layout) {
    init {
        isOpaque = false
    }
}

/** A panel that holds at most one component. */
open class Wrapper : JPanel(BorderLayout()) {
    fun setContent(content: JComponent?) {
        removeAll()
        if (content != null) add(content, BorderLayout.CENTER)
        revalidate()
        repaint()
    }
}
