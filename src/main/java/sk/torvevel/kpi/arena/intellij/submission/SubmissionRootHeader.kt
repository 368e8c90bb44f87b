/*
 * Root-level submission header carrying id, title, pid, creation date and a maximum score as a
 * Scored header.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.Date

data class SubmissionRootHeader(
    override val id: String,
    override val title: String,
    val pid: String,
    val created: Date,
    override val maxScore: Float
): SubmissionEventHeader(), SubmissionEventHeader.Scored {
    /**
     * Constant tag that is marked for Jackson to ignore.
     */
    @JsonIgnore
    override val type: String = "root"
}
