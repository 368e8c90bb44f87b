package sk.torvevel.kpi.arena.intellij.submission

import java.util.Date
import kotlin.sequences.Sequence

/**
 * score and maxScore are always present here, unlike the nullable maxScore on scored task headers.
 */
interface Submission {
    val score: Float
    val maxScore: Float
    val created: Date

    suspend fun getResult(): Sequence<SubmissionEvent>
}
