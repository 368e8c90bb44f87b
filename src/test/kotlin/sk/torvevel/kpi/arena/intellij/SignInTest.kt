/*
 * Covers the browser sign-in against the test server. It also covers the callback pages shown when
 * the callback has no cas_token or an unknown one.
 */
package sk.torvevel.kpi.arena.intellij

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import sk.torvevel.kpi.arena.intellij.login.ApiTokenReceiver
import sk.torvevel.kpi.arena.intellij.login.ArenaSession

class SignInTest {
    /**
     * Follows redirects, so page returns the body of the final page.
     */
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()

    private fun page(url: String) = client.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString()).body()

    @Test
    fun `signs in through the browser, and signing out ends the session`() {
        // Clears any existing session so that signIn has to go through the browser flow instead of
        // reusing one.
        Arena.session.clearSession()
        val session = Arena.signIn()
        assertEquals("Jana Studentova", runBlocking { session.getUser() }?.fullName)
        // The last page the browser was sent to must end with success=true and contain "student".
        val page = BrowserUtil.lastVisit!!.get()
        assertTrue(page.url.endsWith("success=true") && "student" in page.text, page.toString())

        var ended = false
        ApplicationManager.getApplication().messageBus.connect().subscribe(ArenaSession.TOPIC, object : ArenaSession.Listener {
            override fun sessionEnded(session: ArenaSession) {
                ended = true
            }
        })
        // The listener was subscribed beforehand and ended is checked right after this call, so
        // sessionEnded must have run before logoutCompletely returns.
        session.logoutCompletely()
        assertTrue(ended)
        assertFalse(session.hasCredentials)
        assertNull(runBlocking { session.getUser() })
    }

    @Test
    fun `a callback without a cas token or with an unknown one shows the failure page`() {
        // Reading the lazy property starts the server if no earlier test has done so.
        Arena.server
        Arena.session.clearSession()
        assertTrue("Token not acquired" in page(ApiTokenReceiver.signedServiceUrl))
        // An unknown token must still give the failure page with a retry offer, and it must store
        // no credentials.
        val unknown = page(ApiTokenReceiver.signedServiceUrl + "&cas_token=unknown")
        assertTrue("Sign-in failed" in unknown && "Try again" in unknown, unknown)
        assertFalse(Arena.session.hasCredentials)
    }
}
