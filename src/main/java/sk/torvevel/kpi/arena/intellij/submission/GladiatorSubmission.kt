/*
 * Holds an already fetched result in memory, and getResult hands the stored events back as a lazy
 * sequence without ever suspending.
 */
package sk.torvevel.kpi.arena.intellij.submission

import java.util.Date

data class GladiatorSubmission(
    override val score: Float,
    override val maxScore: Float,
    override val created: Date,
    private val resultEvents: List<SubmissionEvent>
) : Submission {
    override suspend fun getResult(): Sequence<SubmissionEvent> {
        return resultEvents.asSequence()
    }
}
