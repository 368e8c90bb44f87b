/*
 * Sealed SubmissionEvent subtype whose subclasses are fixed at compile time.
 */
package sk.torvevel.kpi.arena.intellij.submission

sealed class SubmissionEventTail: SubmissionEvent()
