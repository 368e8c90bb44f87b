/*
 * Base for task result events, giving a shared pass flag, duration and failures plus a millisecond
 * view.
 */
package sk.torvevel.kpi.arena.intellij.submission

import kotlin.math.roundToLong

sealed class TaskTail : SubmissionEventTail() {
    abstract val passed: Boolean
    /**
     * In seconds, since durationMs scales by 1000 and rounds, e.g. 0.0126 gives 13.
     */
    abstract val duration: Float
    abstract val failures: List<String>

    /**
     * Duration in milliseconds
     */
    val durationMs get() = (duration * 1000).roundToLong()

    interface Scored {
        val score: Float?
        val hints: List<String>?
    }
}
