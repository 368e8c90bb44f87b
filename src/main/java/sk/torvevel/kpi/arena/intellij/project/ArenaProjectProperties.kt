/*
 * Holds the two ids persisted in a project's properties and checks whether both are present.
 */
package sk.torvevel.kpi.arena.intellij.project

import com.intellij.ide.util.PropertyName
import kotlin.reflect.KMutableProperty0

data class ArenaProjectProperties(
  @PropertyName("sk.torvevel.kpi.arena.problemset.id")
  var problemSetId: String? = null,
  @PropertyName("sk.torvevel.kpi.arena.round.id")
  var roundId: String? = null
) {
  private val required: List<KMutableProperty0<out String?>> = listOf(::problemSetId, ::roundId)

  fun validate(): Boolean {
    // A stored literal "null" counts as missing too, so roundId "null" makes this false.
    return required.map { it.invoke() }.all { it != null && it != "null" }
  }
}
