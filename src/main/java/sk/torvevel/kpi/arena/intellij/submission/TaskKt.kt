@file:JvmName("TaskKt")

package sk.torvevel.kpi.arena.intellij.submission

import kotlin.reflect.KProperty1

/**
 * Only top-level Scored tasks are summed. Null scores and an empty list give 0.
 */
fun List<Task>.sumScore(sumProperty: KProperty1<Task.Scored, Float?>) =
    filterIsInstance<Task.Scored>().fold(0F) { sum, task ->
        sum + (sumProperty.get(task) ?: 0f)
    }
