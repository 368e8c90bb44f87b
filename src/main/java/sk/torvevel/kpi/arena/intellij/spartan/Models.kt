/*
 * Builds the one JSON:API converter that this package's deserializers share, registering the
 * round, problem set, user round and submission resource types.
 */
package sk.torvevel.kpi.arena.intellij.spartan

import sk.torvevel.kpi.arena.intellij.common.ArenaResourceConverter
import sk.torvevel.kpi.arena.intellij.common.objectMapper

val spartanResourceConverter = ArenaResourceConverter(objectMapper, null, Round::class.java, ProblemSet::class.java, UserRound::class.java, SpartanSubmission::class.java)
