// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

abstract class ClickListener {
    /** Returns true when the click was handled; the event is then consumed. */
    abstract fun onClick(event: MouseEvent, clickCount: Int): Boolean

    fun installOn(component: Component) = component.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
            if (onClick(e, e.clickCount)) e.consume()
        }
    })
}

abstract class DocumentAdapter : DocumentListener {
    protected abstract fun textChanged(e: DocumentEvent)

    override fun insertUpdate(e: DocumentEvent) = textChanged(e)

    override fun removeUpdate(e: DocumentEvent) = textChanged(e)

    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}
