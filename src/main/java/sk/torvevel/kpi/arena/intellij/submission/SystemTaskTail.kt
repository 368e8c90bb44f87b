/*
 * Holds the outcome of a finished system task, with optional input and output.
 */
package sk.torvevel.kpi.arena.intellij.submission

data class SystemTaskTail(
    override val passed: Boolean,

    override val duration: Float,

    override val failures: List<String>,

    override val stdin: String?,

    override val result: ExecTaskTail.Output?,
) : ExecTaskTail()
