/*
 * Describes a dated submission whose score and result events are read by suspending.
 */
package sk.torvevel.kpi.arena.intellij.submission

import java.text.DecimalFormat
import java.util.Date

interface Submission {
    val score: Float
    val maxScore: Float
    val created: Date

    suspend fun getResult(): Sequence<SubmissionEvent>
}

val Submission.percentage: Float
    get() = (score / maxScore) * 100

/**
 * Keeps at most two decimals, so 2 of 3 formats as 66.67.
 */
val Submission.strPercentage: String
    get() = DecimalFormat("#.##").format(percentage)
