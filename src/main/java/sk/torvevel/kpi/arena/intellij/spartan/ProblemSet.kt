/*
 * Models a problem set read from JSON:API resources of type "problems". The service fetches it by
 * ID, and its self link locates the project archive.
 */
package sk.torvevel.kpi.arena.intellij.spartan

import com.github.jasminb.jsonapi.annotations.Type

import sk.torvevel.kpi.arena.intellij.common.BaseResource

@Type("problems")
data class ProblemSet(
        val resourceId: String,
        val title: String,
        val description: String,
        val gladiatorProblemsetId: String
) : BaseResource()
