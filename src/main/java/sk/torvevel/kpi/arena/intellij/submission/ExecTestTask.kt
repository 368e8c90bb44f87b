/*
 * Immutable ExecTask that implements Task.Scored and holds a test's scoring, failures, actual
 * result and optional expected output.
 */
package sk.torvevel.kpi.arena.intellij.submission

/**
 * result narrows the base's nullable property to non-null, expected may be null, and data-class
 * equality compares all thirteen fields.
 */
data class ExecTestTask(
    override val id: String,
    override val title: String,
    override val description: String?,
    override val strict: Boolean,
    override val score: Float?,
    override val maxScore: Float?,
    override val passed: Boolean,
    override val hints: List<String>?,
    override val duration: Float,
    override val failures: List<String>,
    override val stdin: String?,
    override val result: Output,
    val expected: Output?
): ExecTask(), Task.Scored
