// Replacement of the Arena server for local runs and tests (not the real server).
// The data file model and the state kept while the replacement runs.
package arena.server

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Reads the data file (kebab-case keys, // comments allowed) and writes every response body. */
val json = jacksonObjectMapper().apply {
    propertyNamingStrategy = PropertyNamingStrategies.KEBAB_CASE
    configure(JsonParser.Feature.ALLOW_COMMENTS, true)
}

data class UserData(val id: String, val username: String, val fullName: String)

/** [activeFrom] and [activeUntil] are minutes relative to the server's start time. */
data class RoundData(
    val id: String, val title: String, val password: String, val duration: Long,
    val problem: String, val activeFrom: Long, val activeUntil: Long
)

/** A scored task: passed when [file] is in the submitted archive and holds [contains]. */
data class CheckData(
    val id: String, val title: String, val file: String, val contains: String,
    val maxScore: Float, val hint: String, val description: String? = null
)

data class ProblemData(
    val id: String, val title: String, val description: String, val type: String, val tags: List<String>,
    val gladiatorProblemsetId: String, val files: Map<String, String>, val checks: List<CheckData>
)

data class ArenaData(val user: UserData, val rounds: List<RoundData>, val problems: List<ProblemData>) {
    fun problem(id: String) = problems.first { it.id == id }
}

/** A round joined by the data file's (only) user. */
class UserRound(val id: String, val round: RoundData, val startedAt: Instant) {
    val submissions = mutableListOf<Submission>()
}

/** [result] is the evaluation root, in the shape the plugin reads as its submission result. */
class Submission(
    val id: String, val submitted: Instant, val score: Float, val maxScore: Float,
    val content: ByteArray, val result: ObjectNode
)

private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun Instant.iso(): String = isoFormat.format(this)
