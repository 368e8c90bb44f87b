/*
 * Shows the signed-in Arena user's full name in the status bar and opens a log-out menu when
 * clicked. Installing the widget hooks the click listener onto the text panel, fills the panel
 * once, and subscribes to session events. A session start refills the panel, and a session end
 * empties and hides it. Filling looks up the user on a pooled thread, then writes the result to
 * the panel on the UI thread.
 */
package sk.torvevel.kpi.arena.intellij.login

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.ui.ClickListener
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.runBlocking
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.project.isArenaProject
import sk.torvevel.kpi.arena.intellij.ui.Icons
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JComponent

/**
 * Shared with the factory so that the widget and its factory report the same ID.
 */
internal const val STATUS_BAR_ID: String = "arena-session-status"

class ArenaSessionStatusBarWidget(private val project: Project) : CustomStatusBarWidget {

   private var statusBar: StatusBar? = null

   override fun ID(): String = STATUS_BAR_ID

   /**
    * Returns no presentation because the widget supplies its own component instead.
    */
   override fun getPresentation(): StatusBarWidget.WidgetPresentation? = null

   override fun getComponent(): JComponent = panel

   /**
    * This single text panel is the whole widget; clear hides it and a refill shows it again.
    */
   private val panel = TextPanel.WithIconAndArrows().apply {
      icon = Icons.arenaToolbarIcon
      border = StatusBarWidget.WidgetBorder.WIDE
   }

   override fun install(statusBar: StatusBar) {
      this.statusBar = statusBar
      clickListener.installOn(panel)
      updateUI()
      // The connection uses the status bar as its parent disposable, so the subscription ends when
      // the status bar is disposed.
      project.messageBus.connect(statusBar).subscribe(ArenaSession.TOPIC, object : ArenaSession.Listener {
         override fun sessionStarted(session: ArenaSession) {
            // A new login shows the panel again, which a logout hid.
            updateUI()
         }

         override fun sessionEnded(session: ArenaSession) {
            // This runs on whichever thread publishes the event; clear itself moves the panel
            // changes onto the UI thread.
            clear()
         }
      })
   }

   private fun updateUI() {
      // Each guard returns silently and leaves the panel as it was: a disposed project, a
      // non-Arena project, or no stored user name.
      if (project.isDisposed) return
      if (!project.isArenaProject) return
      val username = service<ArenaSession>().userName ?: return
      // The user lookup is blocking, so it runs off the UI thread
      AppExecutorUtil.getAppExecutorService().submit {
         // A missing user gives an empty full name, so the panel still becomes visible but shows
         // no text.
         val fullName = runBlocking { service<ArenaSession>().getUser()?.fullName ?: "" }

         // ModalityState.any lets the update run even while a modal dialog is open.
         ApplicationManager.getApplication().invokeLater({
                                                            panel.isVisible = true
                                                            panel.text = fullName
                                                            panel.toolTipText = arenaMessage("arena.login.status.text", fullName, username)
                                                         }, ModalityState.any())
      }
   }

   private fun clear() {
      // Uses the default modality, so if a modal dialog is open the clearing waits until it
      // closes.
      ApplicationManager.getApplication().invokeLater({
                                                         panel.text = ""
                                                         panel.toolTipText = ""
                                                         panel.isVisible = false
                                                      }, ModalityState.defaultModalityState())
   }

   /**
    * Nothing is released here directly; popups registered with this widget are disposed along with
    * it.
    */
   override fun dispose() {
   }

   private fun showPopup(event: MouseEvent) {
      val popup = JBPopupFactory.getInstance().createActionGroupPopup("Arena",
                                                                      popupActionGroup,
                                                                      SimpleDataContext.getProjectContext(project),
                                                                      JBPopupFactory.ActionSelectionAid.MNEMONICS,
                                                                      false)
      // A negative y equal to the popup's own height places it above the clicked component: a
      // 120-pixel popup appears at y = -120, with its bottom edge meeting the component's top.
      val point = Point(0, -popup.content.preferredSize.height)
      popup.show(RelativePoint(event.component, point))
      // Ties the popup to this widget, so disposing the widget also disposes a popup that is still
      // open.
      Disposer.register(this, popup)
   }

   private val clickListener = object : ClickListener() {
      override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
         // Each click refreshes the name before opening the menu; returning true marks the click
         // as handled.
         updateUI()
         showPopup(event)
         return true
      }
   }

   private val popupActionGroup: ActionGroup
      get() {
         val group = DefaultActionGroup(null, false)
         group.add(object : AnAction("Log out") {
            override fun actionPerformed(e: AnActionEvent) {
               service<ArenaSession>().logoutCompletely()
            }
         })

         return group
      }
}
