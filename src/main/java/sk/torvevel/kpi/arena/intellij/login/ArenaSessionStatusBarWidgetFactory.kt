/*
 * Registers the session widget with the IDE status bar, limited to Arena projects. A new widget is
 * built for each project and is disposed through Disposer when removed.
 */
package sk.torvevel.kpi.arena.intellij.login

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import sk.torvevel.kpi.arena.intellij.project.isArenaProject

class ArenaSessionStatusBarWidgetFactory : StatusBarWidgetFactory {
   override fun getId(): String = STATUS_BAR_ID

   override fun getDisplayName(): String = "Arena session status"

   override fun createWidget(project: Project): StatusBarWidget {
      return ArenaSessionStatusBarWidget(project)
   }

   override fun disposeWidget(widget: StatusBarWidget) {
      // Disposer also disposes the children registered to the widget, such as an open popup.
      Disposer.dispose(widget)
   }

   override fun isAvailable(project: Project): Boolean {
      return project.isArenaProject
   }

   override fun canBeEnabledOn(statusBar: StatusBar): Boolean {
      // A status bar without a project gives null, which is not equal to true, so the widget is
      // not offered there.
      return statusBar.project?.isArenaProject == true
   }
}
