// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.content

import javax.swing.JComponent
import javax.swing.JTabbedPane

class Content(val component: JComponent, val displayName: String) {
    var preferredFocusableComponent: JComponent? = null
        private set

    fun setPreferredFocusableComponent(component: JComponent?) {
        preferredFocusableComponent = component
    }
}

class ContentFactory {
    fun createContent(component: JComponent, displayName: String, isLockable: Boolean) = Content(component, displayName)
}

/** The tabs of a tool window. */
class ContentManager {
    val factory = ContentFactory()
    val contents = mutableListOf<Content>()
    val component = JTabbedPane()

    fun addContent(content: Content) {
        contents += content
        component.addTab(content.displayName, content.component)
    }

    fun setSelectedContent(content: Content) {
        component.selectedComponent = content.component
    }
}
