/*
 * Builds a converter on the shared object mapper that knows User as a value type.
 */
package sk.torvevel.kpi.arena.intellij.login

import sk.torvevel.kpi.arena.intellij.common.ArenaResourceConverter
import sk.torvevel.kpi.arena.intellij.common.objectMapper

val loginResourceConverter = ArenaResourceConverter(objectMapper, valueTypes = arrayOf(User::class.java))
