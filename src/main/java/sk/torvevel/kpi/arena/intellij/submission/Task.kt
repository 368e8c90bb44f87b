/*
 * Models submission tasks as a sealed hierarchy that Jackson builds from JSON by the "type"
 * property, and sums optional scores across the tasks that carry them.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kotlin.reflect.KProperty1

/**
 * The "type" value picks the subclass, e.g. "suite" yields a TaskSuite.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(ExecTestTask::class, name = "test:exec"),
    JsonSubTypes.Type(WSTestTask::class, name = "test:ws"),
    JsonSubTypes.Type(SystemTask::class, name = "system"),
    JsonSubTypes.Type(TaskSuite::class, name = "suite"),
)
sealed class Task {
    abstract val id: String

    abstract val title: String

    abstract val description: String?

    abstract val strict: Boolean

    abstract val passed: Boolean

    abstract val duration: Float

    abstract val failures: List<String>

    interface Scored {
        val score: Float?
        val maxScore: Float?
        val hints: List<String>?
    }
}

/**
 * Tasks that are not Scored are skipped and a null value counts as zero, e.g. scores 2, null and 3
 * sum to 5; tasks nested inside a suite are not summed.
 */
fun List<Task>.sumScore(sumProperty: KProperty1<Task.Scored, Float?>) =
    filterIsInstance<Task.Scored>().fold(0F) { sum, task ->
        sum + (sumProperty.get(task) ?: 0f)
    }
