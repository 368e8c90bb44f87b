/*
 * Associates four string tags with TaskTail subclasses.
 */
package sk.torvevel.kpi.arena.intellij.submission

import kotlin.reflect.KClass

/**
 * Looking up an unlisted tag with get returns null.
 */
val taskTailTypeMap = mapOf<String, KClass<out TaskTail>>(
    "suite" to TaskSuiteTail::class,
    "system" to SystemTaskTail::class,
    "test:exec" to ExecTestTaskTail::class,
    "test:ws" to WSTestTaskTail::class
)
