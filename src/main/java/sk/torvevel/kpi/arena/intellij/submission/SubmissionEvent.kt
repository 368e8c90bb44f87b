/*
 * Root of a closed hierarchy of events that make up a submission result.
 */
package sk.torvevel.kpi.arena.intellij.submission

sealed class SubmissionEvent
