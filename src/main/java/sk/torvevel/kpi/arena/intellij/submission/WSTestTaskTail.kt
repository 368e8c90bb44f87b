/*
 * Task outcome without id, title, description, strict or maxScore, fulfilling TaskTail and
 * TaskTail.Scored.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.fasterxml.jackson.databind.JsonNode

data class WSTestTaskTail(
    override val passed: Boolean,
    override val duration: Float,
    override val failures: List<String>,
    override val score: Float?,
    override val hints: List<String>?,
    val result: Result,
) : TaskTail(), TaskTail.Scored {
    /**
     * Distinct from WSTestTask.Result despite identical fields, so values of one cannot be passed
     * as the other.
     */
    data class Result(
        val response: JsonNode,
        val statusCode: Int,
    )
}
