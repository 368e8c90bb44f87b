/*
 * Gives the IDE a run profile for a stream of submission events. The first getState call wraps
 * that stream in an ArenaRunProfileState. Every later call starts a new submission through
 * SubmissionService and returns null, so no state runs. The myImported flag decides which of the
 * two paths is taken.
 */
package sk.torvevel.kpi.arena.intellij.submission.execution

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import sk.torvevel.kpi.arena.intellij.submission.SubmissionEvent
import sk.torvevel.kpi.arena.intellij.submission.SubmissionService
import sk.torvevel.kpi.arena.intellij.ui.Icons
import javax.swing.Icon

class ArenaRunProfile(
    val project: Project,
    private val result: Flow<SubmissionEvent>,
) : RunProfile {

    override fun getIcon(): Icon = Icons.arenaSubmitIcon

    override fun getName(): String = "Arena Tests"

    /**
     * Set on the first getState call, so the flow from the constructor is wrapped in at most one
     * state.
     */
    private var myImported = false

    override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? {
        if (!myImported) {
            myImported = true
            return ArenaRunProfileState(this, project, result)
        }
        // Later runs start a new submission instead of producing a state
        project.getService(SubmissionService::class.java).submit()
        return null
    }
}
