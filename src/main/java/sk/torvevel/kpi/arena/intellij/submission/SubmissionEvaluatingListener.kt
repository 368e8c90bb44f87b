/*
 * Callbacks for when the evaluation of a submission begins and when it finishes.
 */
package sk.torvevel.kpi.arena.intellij.submission

interface SubmissionEvaluatingListener {
    fun submissionStarted()
    fun submissionEnded()
}
