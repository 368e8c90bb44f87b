/*
 * Prepares an arena project's directory in the background, then hands opening it over to the UI
 * thread. It loads the user's earlier submissions and fetches the problem set. It then downloads
 * either the newest submission's content or the problem set's archive and unzips it into the
 * target directory. Finally it queues an OpenProjectRunnable with the default modality state.
 */
package sk.torvevel.kpi.arena.intellij.project

import com.github.kittinunf.result.getOrElse
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.vfs.VirtualFile

import java.io.ByteArrayInputStream

import kotlinx.coroutines.CoroutineScope

import sk.torvevel.kpi.arena.intellij.common.ZipService
import sk.torvevel.kpi.arena.intellij.spartan.Round
import sk.torvevel.kpi.arena.intellij.spartan.SpartanService
import sk.torvevel.kpi.arena.intellij.spartan.UserRound

internal class OpenProjectCoroutine(
    private val userRound: UserRound,
    private val round: Round,
    private val projectDirectory: VirtualFile,
) {
    suspend operator fun invoke(
        scope: CoroutineScope,
        indicator: ProgressIndicator
    ) {
        indicator.text2 = "Fetching previous submissions"
        // A failed fetch yields an empty list rather than aborting, so the project still opens
        // from the initial archive.
        userRound.submissions = SpartanService.getUserRoundSubmissions(userRound).getOrElse { emptyList() }
        indicator.text2 = "Downloading project"
        val problemSet = SpartanService.getProblemSet(round.problemSetLinkage.id).get()
        // The latest submission's content takes precedence over the problem set's initial archive
        val userRoundBytes = userRound.submissions?.maxByOrNull { it.created }?.let {
            SpartanService.downloadSubmissionContent(it).get()
        }
        val buffer = userRoundBytes ?: SpartanService.downloadProjectArchive(problemSet).get()
        indicator.text2 = "Extracting project"
        ZipService.unzipFile(ByteArrayInputStream(buffer), projectDirectory)
        val runnable = OpenProjectRunnable(projectDirectory, problemSet, round, userRound)
        val state = ModalityState.defaultModalityState()
        // The project is opened only after extraction has finished, from the application's event
        // queue.
        ApplicationManager.getApplication().invokeLater(runnable, state)
    }
}
