/*
 * Opens an Arena project in a visible frame and checks the status-bar session widget. The widget
 * shows the user's full name, the Log out entry in its popup ends the session and hides it, and
 * signing in again brings it back.
 */
package sk.torvevel.kpi.arena.intellij

import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.standin.ProjectFrame
import java.awt.event.MouseEvent
import javax.swing.JMenuItem
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class StatusBarTest {
    @Test
    fun `the session widget shows the user's full name, its popup logs out, and a new login shows it again`() {
        val project = Arena.open()
        lateinit var frame: ProjectFrame
        onUiThread { frame = ProjectFrame(project).apply { isVisible = true } }
        val widget = waitFor { frame.descendants().filterIsInstance<TextPanel.WithIconAndArrows>().firstOrNull { it.text == "Jana Studentova" } }

        // A single click at (5, 5) inside the widget opens its popup.
        onUiThread { widget.dispatchEvent(MouseEvent(widget, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)) }
        // join waits only until the helper thread has found the button and queued its click.
        clickInDialog("Log out").join()
        waitFor { (!widget.isVisible).takeIf { it } }
        assertFalse(Arena.session.hasCredentials)

        Arena.signIn()
        waitFor { frame.descendants().filterIsInstance<TextPanel.WithIconAndArrows>().firstOrNull { it.isVisible && it.text == "Jana Studentova" } }
        onUiThread { frame.close() }
    }
}
