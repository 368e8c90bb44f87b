/*
 * Bundles a submission's identity, creation time, score, pass flag, duration and tasks, which it
 * exposes through TaskCollection.
 */
package sk.torvevel.kpi.arena.intellij.submission

import java.text.DecimalFormat
import java.util.Date
import java.util.UUID

/**
 * Percentage and its text form are extensions below, not members.
 */
data class SubmissionResult(
    val id: UUID,
    val pid: String,
    val title: String,
    val created: Date,
    val score: Float,
    val maxScore: Float,
    val passed: Boolean,
    val duration: Float,
    override val tasks: List<Task>
): TaskCollection

/**
 * Computed on every read, so score 7 of maxScore 10 gives 70.
 */
val SubmissionResult.percentage: Float
    get() = (score / maxScore) * 100

val SubmissionResult.strPercentage: String
    get() = DecimalFormat("#.##").format(percentage)
