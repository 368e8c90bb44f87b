/*
 * Scored TaskTail with ExecTestTask's run outcome, minus id, title, description, strict and
 * maxScore.
 */
package sk.torvevel.kpi.arena.intellij.submission

/**
 * result must be non-null here; expected may be null.
 */
data class ExecTestTaskTail(
    override val passed: Boolean,
    override val duration: Float,
    override val failures: List<String>,
    override val score: Float?,
    override val hints: List<String>?,
    override val stdin: String?,
    override val result: Output,
    val expected: Output?
): ExecTaskTail(), TaskTail.Scored
