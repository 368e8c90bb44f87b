/*
 * Builds a centered, top-aligned login panel with an HTML prompt above a bold login button, and
 * any activated link in the prompt opens in the system browser. Clicking the button runs
 * ArenaSession's login inside a modal progress and waits for its Boolean result. Only a true
 * result hands control back to the owner through afterLoginAction, and a false result leaves the
 * panel as it is.
 */
package sk.torvevel.kpi.arena.intellij.ui.project

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.service
import com.intellij.ui.components.htmlComponent
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.layout.migLayout.createLayoutConstraints
import com.intellij.ui.layout.migLayout.patched.MigLayout
import com.intellij.util.ui.JBUI
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.JButton
import javax.swing.SwingConstants
import javax.swing.event.HyperlinkEvent
import net.miginfocom.layout.CC
import sk.torvevel.kpi.arena.intellij.common.BaseUrlPaths
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.extensions.openapi.runWithModalProgress
import sk.torvevel.kpi.arena.intellij.login.ArenaSession

internal class LoginPanel(private val afterLoginAction: () -> Unit) : NonOpaquePanel() {
    init {
        // flowY stacks the prompt above the button row, and fillX with growX lets both stretch
        // across the panel width.
        layout = MigLayout(createLayoutConstraints(0, 24).alignX("center").alignY("top").flowY().fillX())
        border = JBUI.Borders.empty(64)

        add(htmlComponent(arenaMessage("arena.session.login.prompt", BaseUrlPaths.arenaServices)) {
            if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                BrowserUtil.browse(it.url)
            }
        }, CC().growX())

        // The button gets its own FlowLayout wrapper so it keeps its fixed 158x37 preferred size
        // and stays centered instead of being stretched by growX.
        add(NonOpaquePanel().apply { layout = FlowLayout(FlowLayout.CENTER) }.apply { add(createLoginButton()) }, CC().growX())
        revalidate()
        repaint()
    }

    private fun createLoginButton(): JButton {
        val text = arenaMessage("arena.session.login")
        return object : JButton(text) {
            // Always reporting true makes the look and feel style this as the default button
            // without registering it on a root pane.
            override fun isDefaultButton() = true
        }.apply {
            font = font.deriveFont(Font.BOLD)
            horizontalAlignment = SwingConstants.CENTER
            preferredSize = JBUI.size(158, 37)
            isOpaque = false
            addActionListener {
                runWithModalProgress(arenaMessage("arena.session.waiting"), true) {
                    val deferredResult = service<ArenaSession>().login()
                    // Suspends until the login attempt finishes, and a false result ends the block
                    // with no further action.
                    val result = deferredResult.await()
                    if (result) {
                        // afterLoginAction works with Swing UI, so it is posted to the event
                        // thread rather than run where the login result was awaited.
                        ApplicationManager.getApplication().invokeLater({
                            afterLoginAction()
                        }, ModalityState.defaultModalityState())
                    }
                }
            }
        }
    }
}
