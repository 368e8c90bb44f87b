/*
 * Immutable record of one test task's outcome, filling the members required by Task and
 * Task.Scored and adding the captured response.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.fasterxml.jackson.databind.JsonNode

data class WSTestTask(
    override val id: String,
    override val title: String,
    override val description: String?,
    override val strict: Boolean,
    override val passed: Boolean,
    override val duration: Float,
    override val failures: List<String>,
    override val score: Float?,
    override val maxScore: Float?,
    override val hints: List<String>?,
    val result: Result,
) : Task(), Task.Scored {
    /**
     * Pairs the JSON body with its numeric status code.
     */
    data class Result(
        val response: JsonNode,
        val statusCode: Int,
    )
}
