/*
 * Models a submission resource read through JSON:API and supplies its evaluation events on demand:
 * getResult fetches the result through SpartanService once, converts it into events and keeps them
 * in result for later calls.
 */
package sk.torvevel.kpi.arena.intellij.spartan

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Type
import com.intellij.openapi.diagnostic.logger
import sk.torvevel.kpi.arena.intellij.common.BaseResource
import sk.torvevel.kpi.arena.intellij.extensions.openapi.runWithProgress
import sk.torvevel.kpi.arena.intellij.submission.Submission
import sk.torvevel.kpi.arena.intellij.submission.SubmissionEvent
import sk.torvevel.kpi.arena.intellij.submission.convertResultToEvents
import java.util.Date

/**
 * The JSON fields "submitted" and "content" map onto created and contentUrl.
 */
@Type("submissions")
data class SpartanSubmission(
    val resourceId: String,
    @JsonProperty("submitted")
    override val created: Date,
    override val score: Float,
    override val maxScore: Float,
    @JsonProperty("content")
    val contentUrl: String
) : BaseResource(),
    Submission {
    // Cached events, fetched on first request
    private var result: List<SubmissionEvent>? = null
    override suspend fun getResult(): Sequence<SubmissionEvent> {
        // Only a null cache starts a fetch, so a stored empty list counts as cached and is not
        // fetched again.
        if (result == null) {
            val job = runWithProgress("Fetching submission result", canBeCancelled = false, indeterminate = true) {
                try {
                    result =
                        convertResultToEvents(SpartanService.getSubmissionResult(this@SpartanSubmission).get()).toList()
                } catch (ex: Exception) {
                    // Errors are logged, not rethrown; result stays null, so this call gives no
                    // events and a later call fetches again.
                    logger<SpartanSubmission>().error(ex)
                }
            }
            // Waits for the background task to finish, so result is read after it has been set and
            // not before.
            job.join()
        }
        return result.orEmpty().asSequence()
    }
}
