/*
 * Callback for each submission result that addSubmissionResult publishes on
 * submissionReceivedTopic.
 */
package sk.torvevel.kpi.arena.intellij.project

import sk.torvevel.kpi.arena.intellij.submission.Submission

interface SubmissionResultListener {
  fun resultReceived(submission: Submission)
}
