/*
 * Models a contest round read from JSON:API "rounds" resources, with its status, its active window
 * and a duration that the server sends in minutes.
 */
package sk.torvevel.kpi.arena.intellij.spartan

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Type

import java.time.Duration
import java.util.Date

import sk.torvevel.kpi.arena.intellij.common.BaseResource
import sk.torvevel.kpi.arena.intellij.common.RelationshipLinkage
import sk.torvevel.kpi.arena.intellij.common.ResourceLinkage

@Type("rounds")
data class Round(
        val resourceId: String,
        val title: String,
        val status: Status,
        val activeFrom: Date,
        val activeUntil: Date,
        @JsonProperty("duration") private val durationMinutes: Int
) : BaseResource() {
    /**
     * The converter sets this from the "problem" relationship after construction, so reading it
     * before that assignment throws.
     */
    @RelationshipLinkage("problem") lateinit var problemSetLinkage: ResourceLinkage

    /**
     * Converts the raw minute count on every access. For example, 90 becomes a Duration of one
     * hour thirty minutes.
     */
    val duration get() = Duration.ofMinutes(durationMinutes.toLong())

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    enum class Status { ACTIVE, FINISHED, SCHEDULED }
}
