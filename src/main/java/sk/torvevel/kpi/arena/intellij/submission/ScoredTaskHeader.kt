/*
 * A scored task header with an optional maximum score, plus a description and a strict flag.
 */
package sk.torvevel.kpi.arena.intellij.submission

data class ScoredTaskHeader(
    override val id: String,
    override val title: String,
    override val type: String,
    override val maxScore: Float?,
    val description: String?,
    val strict: Boolean
) : SubmissionEventHeader(), SubmissionEventHeader.Scored
