/*
 * Event header for a system task, adding description and strict flag.
 */
package sk.torvevel.kpi.arena.intellij.submission

data class SystemTaskHeader(
    override val id: String,
    override val title: String,
    override val type: String,
    val description: String?,
    val strict: Boolean
) : SubmissionEventHeader()
