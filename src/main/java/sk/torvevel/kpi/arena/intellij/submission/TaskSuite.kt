/*
 * Represents a scored group of tasks that is itself a task, so suites can nest inside suites.
 */
package sk.torvevel.kpi.arena.intellij.submission

/**
 * As a TaskCollection, a suite is descended into by count rather than matched, and sumScore on a
 * list counts only the suite's own score, not its children's.
 */
data class TaskSuite(override val id: String,

                     override val title: String,

                     override val description: String?,

                     override val strict: Boolean,

                     override val score: Float?,

                     override val maxScore: Float?,

                     override val duration: Float,

                     override val passed: Boolean,

                     override val failures: List<String>,

                     override val hints: List<String>?,

                     override val tasks: List<Task>) : Task(), TaskCollection, Task.Scored
