/*
 * Registers an action that shows a compact dialog listing arena projects. The dialog has no
 * buttons and closes itself when its panel is disposed.
 */
package sk.torvevel.kpi.arena.intellij.project

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.panels.NonOpaquePanel
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.ui.project.ArenaProjectsPanel
import javax.swing.JComponent

class OpenArenaProjectAction : DumbAwareAction() {

  init {
    templatePresentation.apply {
      text = arenaMessage("arena.project.open.title")
      description = arenaMessage("arena.project.open.description")
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    // The dialog has no parent project, and showAndGet blocks until it closes.
    object : DialogWrapper(null, true) {

      init {
        title = arenaMessage("arena.project.open.title")
        // DialogWrapper builds its panels only when init() is called, so the title is set before
        // that and pack() comes after.
        init()
        pack()
      }

      override fun getStyle(): DialogStyle = DialogStyle.COMPACT

      override fun createCenterPanel(): JComponent {
        // The panel receives the dialog's disposable, which ties its lifetime to the dialog.
        val panel = ArenaProjectsPanel(disposable)
        // Disposing the panel closes the dialog later on the UI thread with exit code 0, so the
        // panel can end the dialog itself.
        Disposer.register(panel) {
          ApplicationManager.getApplication().invokeLater({ close(0, true) }, ModalityState.defaultModalityState())
        }
        return panel
      }

      /**
       * The empty south panel replaces the default OK and Cancel buttons.
       */
      override fun createSouthPanel() = NonOpaquePanel()

    }.showAndGet()
  }
}
