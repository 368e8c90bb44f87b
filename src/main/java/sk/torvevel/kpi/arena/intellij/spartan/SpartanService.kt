/*
 * Wraps the round and problem set HTTP API. Each suspend function sends a Fuel request, decodes
 * the body with the shared converter or a small inline deserializer, and maps failures to
 * ServerError. Round listings are narrowed to IDE problems whose tags overlap the running IDE's
 * tags. Most calls follow href links carried by resources from earlier responses, so their
 * arguments must come from the server. A scheduled loop separately reports that a round is being
 * tracked.
 */
package sk.torvevel.kpi.arena.intellij.spartan

import com.fasterxml.jackson.module.kotlin.treeToValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.result.Result
import com.intellij.credentialStore.OneTimeString
import com.intellij.util.PlatformUtils
import java.io.InputStream
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import sk.torvevel.kpi.arena.intellij.common.BaseUrlPaths
import sk.torvevel.kpi.arena.intellij.common.ServerError
import sk.torvevel.kpi.arena.intellij.common.mapArenaServerError
import sk.torvevel.kpi.arena.intellij.common.objectMapper
import sk.torvevel.kpi.arena.intellij.extensions.div
import sk.torvevel.kpi.arena.intellij.extensions.fuel.awaitByteArrayResult
import sk.torvevel.kpi.arena.intellij.extensions.fuel.awaitObjectResponse
import sk.torvevel.kpi.arena.intellij.extensions.fuel.awaitObjectResult
import sk.torvevel.kpi.arena.intellij.extensions.fuel.jsonApiDeserializerOf
import sk.torvevel.kpi.arena.intellij.extensions.fuel.jsonApiListDeserializerOf
import sk.torvevel.kpi.arena.intellij.extensions.fuel.result
import sk.torvevel.kpi.arena.intellij.extensions.openapi.pooledThreadContext
import sk.torvevel.kpi.arena.intellij.extensions.openapi.scheduleWithFixedDelay
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.submission.SubmissionResult

/**
 * Maps the IDE's platform prefix to the tag strings sent in the round filter. Matching is
 * case-sensitive, so "Idea" gives the community tags and "idea" the ultimate ones. An unknown
 * prefix gives an empty array, which joins to an empty filter value.
 */
fun getPlatformTags() = when (PlatformUtils.getPlatformPrefix()) {
    "AndroidStudio" -> arrayOf("android", "AndroidStudio")
    "AppCode" -> arrayOf("xcode", "swift", "objectivec", "AppCode")
    "CLion" -> arrayOf("c", "c++", "CLion")
    "DataGrip" -> arrayOf("database", "DataGrip")
    "GoLand" -> arrayOf("go", "GoLand")
    "Idea" -> arrayOf("java", "kotlin", "idea", "community", "IDEACommunity")
    "idea" -> arrayOf("java", "kotlin", "idea", "ultimate", "IDEAUltimate")
    "PhpStorm" -> arrayOf("php", "PhpStorm")
    "PyCharmCore" -> arrayOf("python", "PyCharm", "PyCharmCommunity")
    "PyCharmEdu" -> arrayOf("python", "PyCharm", "PyCharmEdu")
    "Python" -> arrayOf("python", "PyCharm", "PyCharmPro")
    "Rider" -> arrayOf(".net", "c#", "f#", "Rider")
    "Ruby" -> arrayOf("ruby", "RubyMine")
    "WebStorm" -> arrayOf("javascript", "css", "html", "WebStorm")
    else -> emptyArray<String>()
}

object SpartanService {

    private val BASE_URL = BaseUrlPaths.spartanApi1

    /**
     * Path segments joined to URLs with the imported div operator. For example, BASE_URL / ROUNDS
     * / id addresses one round.
     */
    private const val ROUNDS = "rounds"
    private const val PROBLEMSETS = "problems"
    private const val JOIN_ENDPOINT = "join"
    private const val TRACK_ENDPOINT = "track"
    private const val PROJECT_FILE_ENDPOINT = "project-file"
    private const val SUBMISSION_TOKEN_ENDPOINT = "submission-token"

    /**
     * joinRound adds this header only when a password is supplied.
     */
    private const val ROUND_PASSWORD_HEADER = "X-Round-Password"

    /**
     * These query pairs are shared by both round listings. They are built once, when the object is
     * initialized, so the platform prefix is read a single time.
     */
    private val ROUND_FILTER_COMMON = listOf(
            "filter[problem-type]" to "IDE",
            "filter[problem-tags][overlap]" to getPlatformTags().joinToString(",")
    )

    /**
     * A status filter is placed before the common pairs in each listing request.
     */
    private val ROUND_FILTER_ACTIVE = listOf("filter[status]" to "ACTIVE")
    private val ROUND_FILTER_ONGOING = listOf("filter[status]" to "ONGOING")

    /**
     * Takes the Result, the third element of Fuel's response triple, and maps any failure to
     * ServerError.
     */
    suspend fun getActiveRounds(): Result<List<Round>, ServerError> =
            Fuel.get(BASE_URL / ROUNDS, ROUND_FILTER_ACTIVE.plus(ROUND_FILTER_COMMON))
                    .awaitObjectResponse(
                            jsonApiListDeserializerOf<Round>(spartanResourceConverter),
                            pooledThreadContext
                    ).third.mapArenaServerError()

    /**
     * Identical to the active listing except for the status filter value.
     */
    suspend fun getOngoingRounds(): Result<List<Round>, ServerError> =
            Fuel.get(BASE_URL / ROUNDS, ROUND_FILTER_ONGOING.plus(ROUND_FILTER_COMMON))
                    .awaitObjectResponse(
                            jsonApiListDeserializerOf<Round>(spartanResourceConverter),
                            pooledThreadContext
                    ).third.mapArenaServerError()

    /**
     * Returns round matching given ID, or a [ServerError] describing what went wrong.
     */
    suspend fun getRound(id: String): Result<Round, ServerError> =
            Fuel.get(BASE_URL / ROUNDS / id)
                    .awaitObjectResponse(
                            jsonApiDeserializerOf<Round>(spartanResourceConverter),
                            pooledThreadContext
                    ).result.mapArenaServerError()

    /**
     * Joins given [round], sending [password] if one is given, and returns the [UserRound]
     * or a [ServerError] describing what went wrong.
     */
    suspend fun joinRound(round: Round, password: OneTimeString? = null): Result<UserRound, ServerError> =
            Fuel.post(round.links.self.href / JOIN_ENDPOINT)
                    .apply { if (password != null) header(ROUND_PASSWORD_HEADER to password) }
                    .awaitObjectResponse(
                            jsonApiDeserializerOf<UserRound>(spartanResourceConverter),
                            pooledThreadContext
                    ).result.mapArenaServerError()

    /**
     * Returns user's submissions for the round they have entered.
     */
    suspend fun getUserRoundSubmissions(userRound: UserRound): Result<List<SpartanSubmission>, ServerError> =
            Fuel.get(userRound.submissionsLinks.related.href)
                    .awaitObjectResponse(
                            jsonApiListDeserializerOf<SpartanSubmission>(spartanResourceConverter),
                            pooledThreadContext
                    ).result.mapArenaServerError()

    /**
     * Returns result of user's [submission] in a round.
     */
    suspend fun getSubmissionResult(submission: SpartanSubmission): Result<SubmissionResult, ServerError> =
            Fuel.get(submission.links.self.href / "result")
                    .awaitObjectResult(
                            object : ResponseDeserializable<SubmissionResult> {
                                // Reads the whole body as a tree and binds only data.attributes to
                                // SubmissionResult, which skips the JSON:API resource wrapper.
                                override fun deserialize(inputStream: InputStream): SubmissionResult? {
                                    val jsonResponse = spartanResourceConverter.objectMapper.readTree(inputStream)
                                    // If "data" is absent, indexing into the resulting null throws
                                    // a NullPointerException here.
                                    val data = jsonResponse["data"]["attributes"]
                                    return spartanResourceConverter.objectMapper.treeToValue<SubmissionResult>(data)
                                }
                            }
                    ).mapArenaServerError()

    /**
     * The submission-token body is plain JSON with a top-level "token" field, not a JSON:API
     * document, so it is parsed by hand.
     */
    suspend fun getSubmissionToken(userRound: UserRound): Result<String, ServerError> =
            Fuel.get(userRound.links.self.href / SUBMISSION_TOKEN_ENDPOINT)
                    .awaitObjectResult(
                            object : ResponseDeserializable<String> {
                                override fun deserialize(inputStream: InputStream): String? {
                                    // textValue returns null for a non-text token, and the
                                    // nullable return passes that null on. A missing field throws
                                    // instead.
                                    return objectMapper.readTree(inputStream)["token"].textValue()
                                }
                            }
                    ).mapArenaServerError()

    /**
     * Schedules a task with a fixed 10-second delay that posts to the round's track link, and
     * returns a Job that controls the task. Completing or cancelling the Job cancels the task. The
     * caller owns the Job, because otherwise the task keeps running and only skips its posts.
     */
    fun startTrackingRoundAsync(arenaProject: ArenaProject, round: Round): Job {
        // This plain Job serves only as a completion signal; no coroutine runs in it.
        val trackingJob = Job()
        val future = scheduleWithFixedDelay(10, unit = TimeUnit.SECONDS) {
            // Tell server that the round associated with arenaProject is being watched
            val lastRoundEnd = arenaProject.endTime
            // Skips the tick when the project has no end time or ends within 20 seconds. For
            // example, with 15 seconds left, now plus 20 is past the end, so nothing is sent.
            if (lastRoundEnd == null || Instant.now().plusSeconds(20) >= lastRoundEnd.toInstant()) {
                return@scheduleWithFixedDelay
            }

            // The response callback runs asynchronously. Only a failure with status 403 stops
            // tracking; any other error simply retries on the next tick.
            Fuel.post(round.links.self.href / TRACK_ENDPOINT).response { _, response, result ->
                if (result is Result.Failure && response.statusCode == 403) {
                    // Server refused tracking, so stop it
                    trackingJob.complete()
                }
            }
        }
        // Cancel tracking as soon as tracking job is completed/cancelled
        trackingJob.invokeOnCompletion { future.cancel(true) }
        return trackingJob
    }

    /**
     * Fetches by ID through the base URL, as getRound does, rather than through a resource link.
     */
    suspend fun getProblemSet(id: String): Result<ProblemSet, ServerError> =
            Fuel.get(BASE_URL / PROBLEMSETS / id
            ).awaitObjectResponse(
                    jsonApiDeserializerOf<ProblemSet>(spartanResourceConverter),
                    pooledThreadContext
            ).result.mapArenaServerError()

    /**
     * Downloads the project archive of given [problemSet].
     */
    suspend fun downloadProjectArchive(problemSet: ProblemSet): Result<ByteArray, ServerError> =
            Fuel.get(problemSet.links.self.href / PROJECT_FILE_ENDPOINT)
                    .awaitByteArrayResult()
                    .mapArenaServerError()

    /**
     * Uses the submission's content URL exactly as given, whereas the other downloads append a
     * segment to a self link.
     */
    suspend fun downloadSubmissionContent(submission: SpartanSubmission): Result<ByteArray, ServerError> =
            Fuel.get(submission.contentUrl)
                    .awaitByteArrayResult()
                    .mapArenaServerError()

}
