/*
 * A ServerError for connection failures that passes its text and a null second argument.
 */
package sk.torvevel.kpi.arena.intellij.common

class ConnectionError(text: String) : ServerError(text, null)
