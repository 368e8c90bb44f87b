/*
 * Supplies a welcome-screen tab whose title comes from arenaMessage and whose content is an
 * ArenaProjectsPanel. The panel is created when the tab asks for its component, and it is tied to
 * the disposable that the welcome screen passes in.
 */
package sk.torvevel.kpi.arena.intellij.ui.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import javax.swing.JComponent
import sk.torvevel.kpi.arena.intellij.common.arenaMessage

class ArenaProjectsTabFactory : WelcomeTabFactory {

    override fun createWelcomeTab(parentDisposable: Disposable): WelcomeScreenTab {
        return object : TabbedWelcomeScreen.DefaultWelcomeScreenTab(arenaMessage("arena.welcome.tab.name")) {
            override fun buildComponent(): JComponent = ArenaProjectsPanel(parentDisposable)
        }
    }

}
