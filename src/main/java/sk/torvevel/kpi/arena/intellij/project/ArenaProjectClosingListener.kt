/*
 * Asks the user before an arena project closes and can delete its directory afterwards. activate
 * registers the singleton once, both for project lifecycle events and as a close veto listener.
 * canClose shows the close dialog until the user confirms, then records that in the project's user
 * data. On a delete choice, it removes the guessed project directory from recent projects and
 * stores it in a shared map. projectClosed later takes that entry out and deletes the directory
 * inside a write action, so nothing is removed until closing has gone through.
 */
package sk.torvevel.kpi.arena.intellij.project

import com.intellij.ide.RecentProjectsManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.VetoableProjectManagerListener
import com.intellij.openapi.project.impl.ProjectLifecycleListener
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.project.ProjectUtil

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import sk.torvevel.kpi.arena.intellij.login.ArenaSession
import sk.torvevel.kpi.arena.intellij.ui.close.CloseDialog

object ArenaProjectClosingListener : VetoableProjectManagerListener, ProjectLifecycleListener {
    private val ASKED_ABOUT_CLOSING = Key.create<Boolean>("arena.askedWhetherToCloseProject")
    private val projectsDirsToDelete = ConcurrentHashMap<Project, VirtualFile>()
    private val isActive = AtomicBoolean(false)

    fun activate() {
        // compareAndSet turns repeated or concurrent calls into no-ops, so the listeners are
        // registered only once.
        if (!isActive.compareAndSet(false, true)) return

        ApplicationManager.getApplication()
            .messageBus
            .connect()
            .subscribe(ProjectLifecycleListener.TOPIC, this)

        ProjectManager.getInstance().addProjectManagerListener(this)
    }

    override fun canClose(project: Project): Boolean {
        return when {
            !project.isArenaProject -> true
            project.getUserData(ASKED_ABOUT_CLOSING) == true -> true
            else -> {
                val closeDialog = CloseDialog(project)
                // Cancelling vetoes the close and leaves the flag unset, so the dialog appears
                // again on the next attempt.
                if (!closeDialog.showAndGet()) return false
                project.putUserData(ASKED_ABOUT_CLOSING, true)
                if (closeDialog.shouldDeleteProject) {
                    ProjectUtil.guessProjectDir(project)?.let { RecentProjectsManager.getInstance().removePath(it.path) }
                    scheduleDeleteAfterClose(project)
                }
                service<ArenaSession>().logoutCompletely()
                true
            }
        }
    }

    override fun projectClosed(project: Project) {
        // Projects not scheduled for deletion have no entry and are left untouched.
        val file = projectsDirsToDelete.remove(project) ?: return
        ApplicationManager.getApplication().runWriteAction(Computable { file.delete(this) })
    }

    private fun scheduleDeleteAfterClose(project: Project) {
        val file = ProjectUtil.guessProjectDir(project) ?: return
        projectsDirsToDelete[project] = file
    }
}
