// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.wm.WelcomeScreenTab
import javax.swing.JComponent

object TabbedWelcomeScreen {
    abstract class DefaultWelcomeScreenTab(override val title: String) : WelcomeScreenTab {
        private val component by lazy { buildComponent() }

        protected abstract fun buildComponent(): JComponent

        override fun getAssociatedComponent() = component
    }
}
