/*
 * Fallback server error with a fixed message for unmapped failures.
 */
package sk.torvevel.kpi.arena.intellij.common

class UnknownError : ServerError("Unknown server error occurred")
