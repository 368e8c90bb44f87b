/*
 * Joins two path strings with exactly one slash between them.
 */
package sk.torvevel.kpi.arena.intellij.extensions

fun String.slash(right: String): String =
    "${dropLastWhile { it == '/' }}/${right.dropWhile { it == '/' }}"

operator fun String.div(right: String) = slash(right)
