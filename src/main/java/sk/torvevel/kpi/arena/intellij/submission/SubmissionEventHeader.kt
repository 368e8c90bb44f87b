/*
 * Header events carry an id, title and type; scored ones add an optional maximum score.
 */
package sk.torvevel.kpi.arena.intellij.submission

sealed class SubmissionEventHeader : SubmissionEvent() {
    abstract val id: String
    abstract val title: String
    abstract val type: String

    interface Scored {
        val maxScore: Float?
    }
}
