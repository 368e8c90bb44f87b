// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ide

import com.intellij.util.concurrency.AppExecutorUtil
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture

/**
 * A text browser: fetches the page on a background thread, following redirects, and prints the
 * final URL and the page's text to stdout.
 */
object BrowserUtil {
    /** A fetched page: the URL after redirects, the HTTP status (0 if it could not be fetched) and its text. */
    data class Page(val url: String, val status: Int, val text: String)

    private val client by lazy {
        HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .version(HttpClient.Version.HTTP_1_1)
            .executor(AppExecutorUtil.getAppExecutorService())
            .build()
    }

    /** The most recent visit; tests can wait on it. */
    @Volatile
    var lastVisit: CompletableFuture<Page>? = null
        private set

    val lastPage: Page? get() = lastVisit?.getNow(null)

    @JvmStatic
    fun open(url: String) = browse(url)

    @JvmStatic
    fun browse(url: URL) = browse(url.toString())

    @JvmStatic
    fun browse(url: String): CompletableFuture<Page> {
        val request = HttpRequest.newBuilder(URI(url)).GET().build()
        val visit = client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply { Page(it.uri().toString(), it.statusCode(), pageText(it.body())) }
            .exceptionally { Page(url, 0, "Cannot open the page: ${it.cause ?: it}") }
            .thenApply { page ->
                println("[browser] ${page.url} (${page.status})\n[browser] ${page.text.take(300)}")
                page
            }
        lastVisit = visit
        return visit
    }

    private fun pageText(html: String) = html
        .replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), " ")
        .replace(Regex("<[^>]*>"), " ")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&amp;", "&")
        .replace(Regex("\\s+"), " ")
        .trim()
}
