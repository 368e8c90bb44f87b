/*
 * Sealed Task base whose subclasses supply optional stdin and a nested Output result record.
 */
package sk.torvevel.kpi.arena.intellij.submission

sealed class ExecTask : Task() {
    abstract val stdin: String?
    abstract val result: Output?

    data class Output(
        val returnCode: Int?,
        val stdout: String?,
        val stderr: String?
    )
}
