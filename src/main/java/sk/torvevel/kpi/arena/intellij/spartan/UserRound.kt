/*
 * Models a user's round as a JSON:API resource with start and finish times, a blocked flag, and
 * the related submissions with their relationship links.
 */
package sk.torvevel.kpi.arena.intellij.spartan

import com.github.jasminb.jsonapi.Links
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.RelationshipLinks
import com.github.jasminb.jsonapi.annotations.Type
import sk.torvevel.kpi.arena.intellij.common.BaseResource
import java.util.Date

@Type("user-rounds")
data class UserRound(
    val startedAt: Date,
    val finishedAt: Date?,
    val blocked: Boolean
) : BaseResource() {
    @Relationship("submissions")
    var submissions: List<SpartanSubmission>? = null

    /**
     * Reading this before it is set throws UninitializedPropertyAccessException.
     */
    @RelationshipLinks("submissions")
    lateinit var submissionsLinks: Links
}
