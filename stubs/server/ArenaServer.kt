// Replacement of the Arena server for local runs and tests (not the real server).
// Serves the sign-in, the Spartan API and the evaluation endpoints the plugin calls.
package arena.server

import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Path
import java.time.Instant
import java.time.temporal.ChronoUnit.MINUTES
import java.time.temporal.ChronoUnit.SECONDS
import java.util.Properties
import java.util.UUID

fun main(args: Array<String>) {
    val server = ArenaServer.start(args.firstOrNull()?.let { Path.of(it) } ?: ArenaServer.defaultDataFile())
    println("Arena server replacement listening on ${server.baseUrl}")
    Thread.currentThread().join()
}

/** One running server; every [start] begins with fresh state read from the data file. */
class ArenaServer private constructor(val data: ArenaData, val baseUrl: String, port: Int) {

    class Reply(
        val status: Int, val type: String? = null, val body: ByteArray = byteArrayOf(), val location: String? = null
    )

    /** The moment the round windows of the data file are counted from. */
    val startedAt: Instant = Instant.now().truncatedTo(SECONDS)

    private val casTokens = mutableSetOf<String>()
    private val apiTokens = mutableSetOf<String>()
    private val submissionTokens = mutableMapOf<String, UserRound>()
    private val joined = mutableListOf<UserRound>()
    private val spartan = "$baseUrl$SPARTAN"
    private val http = HttpServer.create(InetSocketAddress(port), 0).apply {
        createContext("/") { exchange -> exchange.use { serve(it) } }
        start()
    }

    /** A copy of the user rounds joined so far, each with its submissions. */
    val userRounds: List<UserRound> get() = synchronized(this) { joined.toList() }

    fun stop() = http.stop(0)

    private fun serve(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val reply = try {
            synchronized(this) { route(exchange, body) }
        } catch (e: Exception) {
            e.printStackTrace()
            error(500)
        }
        reply.type?.let { exchange.responseHeaders.set("Content-Type", it) }
        reply.location?.let { exchange.responseHeaders.set("Location", it) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.write(reply.body)
    }

    private fun route(exchange: HttpExchange, body: ByteArray): Reply {
        val path = exchange.requestURI.path.trimEnd('/')
        val call = "${exchange.requestMethod} $path"
        val headers = exchange.requestHeaders
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate { parameter ->
            val (key, value) = (parameter.split('=', limit = 2) + "").map { URLDecoder.decode(it, Charsets.UTF_8) }
            key to value
        }
        when (call) {
            "GET $API/cas-token" -> return casToken(query["callback"])
            "POST $API/token" -> return apiToken(body)
            "GET $API/users/me" -> return if (signedIn(headers)) jsonApi(userResource()) else forbidden()
            "GET /cas-logout" -> return Reply(200, "text/html", LOGOUT_PAGE.toByteArray())
        }
        call.on("POST $GLADIATOR/problemsets/([^/]+)/submission")?.let { (id) -> return submit(id, headers, body) }
        if (!path.startsWith("$SPARTAN/")) return notFound()
        if (!signedIn(headers)) return forbidden()
        val spartanCall = call.replaceFirst(SPARTAN, "")
        spartanCall.on("GET /rounds(?:/([^/]+))?")?.let { (id) ->
            if (id.isEmpty()) return jsonApi(roundsFor(query).map { roundResource(it) })
            return data.rounds.find { it.id == id }?.let { jsonApi(roundResource(it)) } ?: notFound()
        }
        spartanCall.on("POST /rounds/([^/]+)/(join|track)")?.let { (id, action) ->
            if (action == "join") return join(id, headers.getFirst("X-Round-Password"))
            return userRound(id)?.takeUnless { isOver(it) }?.let { Reply(200) } ?: forbidden()
        }
        spartanCall.on("GET /problems/([^/]+)(/project-file)?")?.let { (id, file) ->
            val problem = data.problems.find { it.id == id } ?: return notFound()
            return if (file.isEmpty()) jsonApi(problemResource(problem)) else Reply(200, ZIP, zip(problem.files))
        }
        spartanCall.on("GET /user-rounds/([^/]+)(/submissions|/submission-token)?")?.let { (id, part) ->
            val userRound = joined.find { it.id == id } ?: return notFound()
            return when (part) {
                "" -> jsonApi(userRoundResource(userRound))
                "/submissions" -> jsonApi(userRound.submissions.map { submissionResource(it) })
                else -> plainJson(mapOf("token" to submissionToken(userRound)))
            }
        }
        spartanCall.on("GET /submissions/([^/]+)/(result|content)")?.let { (id, part) ->
            val submission = joined.flatMap { it.submissions }.find { it.id == id } ?: return notFound()
            return if (part == "content") Reply(200, ZIP, submission.content)
            else jsonApi(mapOf("type" to "submission-results", "id" to id, "attributes" to submission.result))
        }
        return notFound()
    }

    // Sign-in: tokens are issued, without a form, for the one user of the data file.

    private fun casToken(callback: String?): Reply {
        callback ?: return error(400)
        val token = UUID.randomUUID().toString().also { casTokens += it }
        return Reply(302, location = "$callback${if ('?' in callback) '&' else '?'}cas_token=$token")
    }

    private fun apiToken(body: ByteArray): Reply {
        val casToken = runCatching { json.readTree(body)["cas_token"]?.textValue() }.getOrNull()
        if (casToken == null || !casTokens.remove(casToken)) return error(400)
        val token = UUID.randomUUID().toString().also { apiTokens += it }
        return plainJson(mapOf("token" to token, "username" to data.user.username))
    }

    private fun signedIn(headers: Headers) = headers.getFirst("Authorization")?.removePrefix("Token ") in apiTokens

    // Rounds and user rounds

    private fun userRound(roundId: String) = joined.find { it.round.id == roundId }

    private fun fromStart(minutes: Long): Instant = startedAt.plus(minutes, MINUTES)

    private fun status(round: RoundData) = Instant.now().let { now ->
        when {
            now < fromStart(round.activeFrom) -> "SCHEDULED"
            now >= fromStart(round.activeUntil) -> "FINISHED"
            else -> "ACTIVE"
        }
    }

    /** The user's time ends after the round's duration, at the latest when the round closes. */
    private fun endOf(userRound: UserRound): Instant =
        minOf(userRound.startedAt.plus(userRound.round.duration, MINUTES), fromStart(userRound.round.activeUntil))

    private fun isOver(userRound: UserRound) = Instant.now() >= endOf(userRound)

    private fun roundsFor(query: Map<String, String>): List<RoundData> {
        val status = query["filter[status]"]
        val type = query["filter[problem-type]"]
        val tags = query["filter[problem-tags][overlap]"]?.split(',')?.map { it.trim() }
        return data.rounds.filter { round ->
            val problem = data.problem(round.problem)
            val statusMatches = when (status) {
                null -> true
                "ONGOING" -> userRound(round.id)?.let { !isOver(it) } == true
                else -> status(round) == status
            }
            statusMatches && (type == null || problem.type == type) && (tags == null || problem.tags.any { it in tags })
        }
    }

    /** A user who already joined gets the same user round back, with or without the password. */
    private fun join(roundId: String, password: String?): Reply {
        val round = data.rounds.find { it.id == roundId } ?: return notFound()
        val userRound = userRound(roundId)
            ?: if (password == round.password && status(round) == "ACTIVE") {
                UserRound("${joined.size + 1}", round, Instant.now()).also { joined += it }
            } else {
                return forbidden()
            }
        return jsonApi(userRoundResource(userRound))
    }

    private fun submissionToken(userRound: UserRound): String =
        submissionTokens.entries.find { it.value == userRound }?.key
            ?: UUID.randomUUID().toString().also { submissionTokens[it] = userRound }

    // Evaluation: allowed after the user's time is over too, for the plugin's last submission.

    private fun submit(problemsetId: String, headers: Headers, body: ByteArray): Reply {
        val parts = parseMultipart(headers.getFirst("Content-Type"), body)
        val token = runCatching { json.readTree(parts["submission_data"])["user_round_token"].textValue() }.getOrNull()
        val userRound = submissionTokens[token] ?: return forbidden()
        val problem = data.problem(userRound.round.problem)
        val archive = parts["submission"]?.takeIf { problem.gladiatorProblemsetId == problemsetId } ?: return error(400)
        val now = Instant.now()
        val result = evaluate(problem, archive, now)
        val id = "${joined.sumOf { it.submissions.size } + 1}"
        val score = result["score"].floatValue()
        userRound.submissions += Submission(id, now, score, result["max-score"].floatValue(), archive, result)
        return plainJson(mapOf("id" to id, "status" to "done", "outputs" to mapOf("default" to result)))
    }

    // JSON:API resources

    private fun resource(
        type: String, id: String, vararg attributes: Pair<String, Any?>,
        relationships: Map<String, Any>? = null, self: String = "$spartan/$type/$id"
    ) = listOfNotNull(
        "type" to type, "id" to id, "attributes" to mapOf(*attributes),
        relationships?.let { "relationships" to it }, "links" to mapOf("self" to self)
    ).toMap()

    private fun userResource() = resource(
        "users", data.user.id, "username" to data.user.username, "full-name" to data.user.fullName,
        self = "$baseUrl$API/users/me"
    )

    private fun roundResource(round: RoundData) = resource(
        "rounds", round.id, "resource-id" to round.id, "title" to round.title, "status" to status(round),
        "active-from" to fromStart(round.activeFrom).iso(), "active-until" to fromStart(round.activeUntil).iso(),
        "duration" to round.duration,
        relationships = mapOf("problem" to mapOf("data" to mapOf("type" to "problems", "id" to round.problem)))
    )

    private fun problemResource(problem: ProblemData) = resource(
        "problems", problem.id, "resource-id" to problem.id, "title" to problem.title,
        "description" to problem.description, "gladiator-problemset-id" to problem.gladiatorProblemsetId
    )

    private fun userRoundResource(userRound: UserRound) = resource(
        "user-rounds", userRound.id, "started-at" to userRound.startedAt.iso(),
        "finished-at" to endOf(userRound).takeIf { isOver(userRound) }?.iso(), "blocked" to false,
        relationships = mapOf(
            "submissions" to mapOf("links" to mapOf("related" to "$spartan/user-rounds/${userRound.id}/submissions"))
        )
    )

    private fun submissionResource(submission: Submission) = resource(
        "submissions", submission.id, "resource-id" to submission.id, "submitted" to submission.submitted.iso(),
        "score" to submission.score, "max-score" to submission.maxScore,
        "content" to "$spartan/submissions/${submission.id}/content"
    )

    // Replies

    private fun jsonApi(data: Any) = Reply(200, JSON_API, json.writeValueAsBytes(mapOf("data" to data)))

    private fun plainJson(body: Any) = Reply(200, "application/json", json.writeValueAsBytes(body))

    private fun error(status: Int) =
        Reply(status, JSON_API, json.writeValueAsBytes(mapOf("errors" to listOf(mapOf("status" to "$status")))))

    private fun forbidden() = error(403)

    private fun notFound() = error(404)

    /** The groups of [pattern] when it matches the whole string (unmatched groups are empty). */
    private fun String.on(pattern: String): List<String>? = Regex(pattern).matchEntire(this)?.groupValues?.drop(1)

    companion object {
        private const val API = "/api/v1"
        private const val SPARTAN = "/spartan/api/v1"
        private const val GLADIATOR = "/gladiator/api/v2"
        private const val JSON_API = "application/vnd.api+json"
        private const val ZIP = "application/zip"
        private const val LOGOUT_PAGE = "<!DOCTYPE html><html><body><p>You have been signed out.</p></body></html>"

        /** `stubs/server/arena-data.json` under the working directory, or the `arena.data` system property. */
        fun defaultDataFile(): Path = Path.of(System.getProperty("arena.data", "stubs/server/arena-data.json"))

        /** Starts a server with fresh state on the port of `arena.services` in META-INF/url.properties (else 8090). */
        fun start(dataFile: Path = defaultDataFile()): ArenaServer {
            val properties = Properties()
            val file = ArenaServer::class.java.classLoader.getResourceAsStream("META-INF/url.properties")
            file?.use { properties.load(it) }
            val baseUrl = properties.getProperty("arena.services", "http://localhost:8090").trimEnd('/')
            return ArenaServer(json.readValue(dataFile.toFile()), baseUrl, URI(baseUrl).port.takeIf { it > 0 } ?: 8090)
        }
    }
}
