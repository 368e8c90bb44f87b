// Replacement of the Arena server for local runs and tests (not the real server).
// The evaluation stand-in: it runs no code, it only reads the uploaded archive and checks its files.
package arena.server

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Splits a multipart/form-data body into its parts, by name. */
fun parseMultipart(contentType: String?, body: ByteArray): Map<String, ByteArray> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim(' ', '"')
    if (boundary.isNullOrEmpty()) return emptyMap()
    // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
    return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
        val (head, content) = part.split("\r\n\r\n", limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
        val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        name to content.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }.toMap()
}

fun zip(files: Map<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zos ->
        files.forEach { (path, text) ->
            zos.putNextEntry(ZipEntry(path))
            zos.write(text.toByteArray())
            zos.closeEntry()
        }
    }
}.toByteArray()

private fun unzip(archive: ByteArray): Map<String, String>? = runCatching {
    ZipInputStream(archive.inputStream()).use { zis ->
        generateSequence { zis.nextEntry }
            .filterNot { it.isDirectory }
            .associate { it.name.removePrefix("./") to zis.readBytes().decodeToString() }
    }
}.getOrNull()?.takeIf { it.isNotEmpty() }

private fun ObjectNode.strings(name: String, vararg items: String?) =
    apply { putArray(name).apply { items.filterNotNull().forEach { add(it) } } }

private fun output(returnCode: Int, stdout: String, stderr: String?) = json.createObjectNode()
    .put("return-code", returnCode).put("stdout", stdout).put("stderr", stderr)

/**
 * Evaluates [archive] against the checks of [problem]. Fields are put in the order the plugin's
 * streaming reader needs: header fields, then the child tasks, then the tail fields.
 */
fun evaluate(problem: ProblemData, archive: ByteArray, created: Instant): ObjectNode {
    val files = unzip(archive)
    val system = json.createObjectNode()
        .put("id", "archive").put("title", "Project archive").put("type", "system")
        .put("description", "Reads the submitted project archive").put("strict", true)
        .put("passed", files != null).put("duration", 0.005f)
        .strings("failures", "The archive could not be read".takeIf { files == null })
        .putNull("stdin")
        .set<ObjectNode>(
            "result",
            if (files != null) output(0, "Read ${files.size} files from the archive", null)
            else output(1, "", "The archive is not a readable zip file")
        )

    val checks = problem.checks.map { check ->
        val content = files?.get(check.file)
        val passed = content != null && content.contains(check.contains)
        val failure = when {
            content == null -> "${check.file} is missing"
            !passed -> "${check.file} does not contain \"${check.contains}\""
            else -> null
        }
        json.createObjectNode()
            .put("id", check.id).put("title", check.title).put("type", "test:exec")
            .put("max-score", check.maxScore).put("description", check.description).put("strict", false)
            .put("passed", passed).put("duration", 0.01f)
            .strings("failures", failure)
            .put("score", if (passed) check.maxScore else 0f)
            .strings("hints", check.hint.takeIf { !passed })
            .putNull("stdin")
            .set<ObjectNode>("result", output(if (passed) 0 else 1, content ?: "", failure))
            .putNull("expected")
    }
    val maxScore = problem.checks.sumOf { it.maxScore.toDouble() }.toFloat()
    val score = checks.sumOf { it["score"].doubleValue() }.toFloat()
    val checksPassed = checks.all { it["passed"].booleanValue() }

    val suite = json.createObjectNode()
        .put("id", "checks").put("title", problem.title).put("type", "suite")
        .put("max-score", maxScore).putNull("description").put("strict", false)
    suite.putArray("tasks").addAll(checks)
    suite.put("passed", checksPassed).put("duration", checks.size / 100f)
        .strings("failures").put("score", score).strings("hints")

    val root = json.createObjectNode()
        .put("id", UUID.randomUUID().toString()).put("title", problem.title)
        .put("pid", problem.gladiatorProblemsetId).put("created", created.iso()).put("max-score", maxScore)
    root.putArray("tasks").add(system).add(suite)
    return root.put("passed", files != null && checksPassed)
        .put("duration", (5 + 10 * checks.size) / 1000f)
        .put("score", score)
}
