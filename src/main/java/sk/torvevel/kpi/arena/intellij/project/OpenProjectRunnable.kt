/*
 * Opens the extracted project directory in a new frame, with a callback from
 * getArenaProjectRegistrar that receives the problem set, round and user round.
 */
package sk.torvevel.kpi.arena.intellij.project

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.projectImport.ProjectOpenedCallback

import java.nio.file.Paths

import sk.torvevel.kpi.arena.intellij.spartan.ProblemSet
import sk.torvevel.kpi.arena.intellij.spartan.Round
import sk.torvevel.kpi.arena.intellij.spartan.UserRound

class OpenProjectRunnable(
    private val projectDirectory: VirtualFile,
    private val problemSet: ProblemSet,
    private val round: Round,
    private val userRound: UserRound,
) : Runnable {
    override fun run() {
        val path = Paths.get(projectDirectory.path)
        val callback = getArenaProjectRegistrar(problemSet, round, userRound)
        ProjectUtil.openOrImport(path, getProjectOpenOption(callback))
    }

    /**
     * Builds the task with the deprecated OpenProjectTask constructor, with its warning
     * suppressed, and always forces a new frame instead of reusing the current one.
     */
    @Suppress("DEPRECATION")
    private fun getProjectOpenOption(callback: ProjectOpenedCallback): OpenProjectTask {
        return OpenProjectTask(forceOpenInNewFrame = true, callback = callback)
    }
}
