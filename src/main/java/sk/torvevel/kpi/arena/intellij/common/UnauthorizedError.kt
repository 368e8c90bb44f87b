/*
 * Server error produced for HTTP 403 responses, carrying caller-supplied message text.
 */
package sk.torvevel.kpi.arena.intellij.common

class UnauthorizedError(text: String) : ServerError(text)
