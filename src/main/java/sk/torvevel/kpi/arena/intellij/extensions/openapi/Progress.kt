/*
 * Runs suspend work inside a platform progress task and returns a Job that completes when that
 * work ends. The main runWithProgress chooses a modal or a background task, and both forward to
 * runJob. runJob blocks the task's thread with runBlocking, starts the action as a child of the
 * returned job, and watches the indicator so that a cancel from the platform cancels the
 * coroutine. The other two entry points only adapt the action's signature and flags before calling
 * it.
 */
package sk.torvevel.kpi.arena.intellij.extensions.openapi

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Runs [action] under a platform progress task. Cancelling the indicator cancels the action, and the
 * returned job ends when the action does.
 */
fun runWithProgress(
    title: String,
    canBeCancelled: Boolean,
    project: Project? = null,
    isModal: Boolean,
    action: suspend (CoroutineScope, ProgressIndicator) -> Unit
): Job {
    // The returned handle; runJob completes it only after the action and its watcher are done, so
    // callers can join it.
    val job = Job()
    val task = if (isModal) object : Task.Modal(project, title, canBeCancelled) {
        override fun run(indicator: ProgressIndicator) = indicator.runJob(job, action)
    } else object : Task.Backgroundable(project, title, canBeCancelled) {
        override fun run(indicator: ProgressIndicator) = indicator.runJob(job, action)
    }
    // A modal task keeps this call busy until it ends, while a background task returns at once; in
    // both cases the returned job tells the caller when the work has ended.
    ProgressManager.getInstance().run(task)
    return job
}

/**
 * background defaults to true, so isModal is false unless a caller passes background = false.
 */
fun runWithProgress(
    title: String,
    canBeCancelled: Boolean,
    project: Project? = null,
    background: Boolean = true,
    indeterminate: Boolean = false,
    action: suspend (ProgressIndicator) -> Unit
): Job = runWithProgress(title, canBeCancelled, project, isModal = !background) { _, indicator ->
    indicator.isIndeterminate = indeterminate
    action(indicator)
}

/**
 * Passes no project, so the modal task gets the default null project.
 */
fun runWithModalProgress(title: String, canBeCancelled: Boolean, action: suspend (ProgressIndicator) -> Unit): Job =
    runWithProgress(title, canBeCancelled, isModal = true) { _, indicator -> action(indicator) }

private fun ProgressIndicator.runJob(job: CompletableJob, action: suspend (CoroutineScope, ProgressIndicator) -> Unit) {
    runBlocking {
        // launch(job) makes the work a child of the returned job, not of this runBlocking scope.
        val work = launch(job) {
            try {
                action(this, this@runJob)
            } catch (e: ProcessCanceledException) {
                // A cancelled task ends as a cancelled job, not as a failure.
                throw CancellationException(e.message)
            }
        }
        // Checks the indicator every 100 ms; once it reports cancellation, cancelling work makes
        // the join below return.
        val watcher = launch {
            while (!isCanceled) delay(100)
            work.cancel()
        }
        work.join()
        // Without this the watcher would keep looping, and runBlocking would not return after the
        // work finishes normally.
        watcher.cancel()
    }
    job.complete()
}
