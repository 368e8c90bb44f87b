/*
 * Holds the pass flag, timing, failures, optional score and hints of a finished suite.
 */
package sk.torvevel.kpi.arena.intellij.submission

data class TaskSuiteTail(
    override val passed: Boolean,

    override val duration: Float,

    override val failures: List<String>,

    override val score: Float?,

    override val hints: List<String>?,
) : TaskTail(), TaskTail.Scored
