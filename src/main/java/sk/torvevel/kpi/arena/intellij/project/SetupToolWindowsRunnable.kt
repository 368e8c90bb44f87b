package sk.torvevel.kpi.arena.intellij.project

/**
 * Scheduled by the state change listener that [ArenaProject] registers when loading.
 */
class SetupToolWindowsRunnable(private val project: ArenaProject) : Runnable {
    /**
     * Tool window setup runs on whichever thread executes this runnable.
     */
    override fun run() {
        project.setupToolWindows()
    }
}
