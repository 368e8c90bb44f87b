/*
 * Counts the tasks of a given type whose property equals a value, descending into nested
 * collections.
 */
package sk.torvevel.kpi.arena.intellij.submission

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.isSuperclassOf

interface TaskCollection {
    val tasks: List<Task>
}

@PublishedApi
internal fun <T : Task, V> TaskCollection.count(
    receiver: KClass<T>,
    property: KProperty1<T, V>,
    value: V
): Int =
    tasks.asSequence().map {
        when {
            // A nested collection is only descended into and never matched itself, so a suite is
            // not counted even when T matches it.
            it is TaskCollection -> it.count(receiver, property, value)
            receiver.isSuperclassOf(it::class) ->
                @Suppress("UNCHECKED_CAST")
                if (property.get(it as T) == value) 1 else 0

            else -> 0
        }
    }.sum()

/**
 * Reified T supplies the class, e.g. count(Task::passed, true) counts passed tasks outside suites.
 */
inline fun <reified T : Task, V> TaskCollection.count(
    property: KProperty1<T, V>,
    value: V
): Int = count(T::class, property, value)
