/*
 * Base for actions that appear only in Arena projects and can be clicked only when that project is
 * also active.
 */
package sk.torvevel.kpi.arena.intellij.common

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import sk.torvevel.kpi.arena.intellij.project.isActiveArenaProject
import sk.torvevel.kpi.arena.intellij.project.isArenaProject
import javax.swing.Icon

abstract class ArenaProjectAction(icon: Icon? = null) : AnAction(icon) {

    override fun update(event: AnActionEvent) {
        val project = event.project

        // Visibility and enablement are set separately, so an Arena project that is not active
        // shows the action greyed out instead of hiding it.
        event.presentation.isVisible = project != null && project.isArenaProject

        event.presentation.isEnabled = project != null && project.isActiveArenaProject
    }

}
