/*
 * Sealed TaskTail base with optional stdin and its own Output record.
 */
package sk.torvevel.kpi.arena.intellij.submission

sealed class ExecTaskTail : TaskTail() {
    /**
     * ExecTaskTail.Output is a distinct type from ExecTask.Output despite identical fields.
     */
    abstract val stdin: String?
    abstract val result: Output?

    data class Output(
        val returnCode: Int?,
        val stdout: String?,
        val stderr: String?
    )
}
