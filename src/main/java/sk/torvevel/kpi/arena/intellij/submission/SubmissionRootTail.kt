/*
 * Tail event holding the root's pass flag, duration and achieved score.
 */
package sk.torvevel.kpi.arena.intellij.submission

data class SubmissionRootTail(
    val passed: Boolean,
    val duration: Float,
    val score: Float
): SubmissionEventTail()
