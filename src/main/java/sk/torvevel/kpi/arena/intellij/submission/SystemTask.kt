/*
 * Outcome of one system task as an ExecTask: pass state, duration, failure messages, optional
 * stdin and output.
 */
package sk.torvevel.kpi.arena.intellij.submission

data class SystemTask(
    override val id: String,
    override val title: String,
    override val description: String?,
    override val strict: Boolean,
    override val passed: Boolean,
    override val duration: Float,
    override val failures: List<String>,
    override val stdin: String?,
    override val result: Output?
) : ExecTask()
