/*
 * Manages the user's login session with the Arena server. The user name and API token are kept in
 * the IDE password safe, and while a session is active a global Fuel request interceptor adds that
 * token to every request. login opens a browser CAS page whose callback delivers a CAS token to
 * obtainApiToken, which exchanges it for an API token, stores it, starts the session and completes
 * the deferred that login returned. load reuses stored credentials if the server still accepts
 * them and otherwise runs that browser login and waits. Each session start and end is published on
 * TOPIC and shown as an IDE notification.
 */
package sk.torvevel.kpi.arena.intellij.login

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.core.requests.DownloadRequest
import com.github.kittinunf.fuel.core.requests.UploadRequest
import com.github.kittinunf.fuel.jackson.jacksonDeserializerOf
import com.github.kittinunf.result.Result
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.OneTimeString
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.BrowserUtil
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.io.URLUtil
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CompletableDeferred
import sk.torvevel.kpi.arena.intellij.common.BaseUrlPaths
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.common.mapArenaServerError
import sk.torvevel.kpi.arena.intellij.extensions.div
import sk.torvevel.kpi.arena.intellij.extensions.fuel.awaitObjectResponse
import sk.torvevel.kpi.arena.intellij.extensions.fuel.awaitStringResult
import sk.torvevel.kpi.arena.intellij.extensions.fuel.jsonApiDeserializerOf
import sk.torvevel.kpi.arena.intellij.extensions.openapi.notify
import sk.torvevel.kpi.arena.intellij.extensions.openapi.pooledThreadContext
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class ArenaSession {

    /**
     * Resolved on first use, so the password safe service is looked up only when credentials are
     * first read or written.
     */
    private val passwordSafe by lazy {
        PasswordSafe.instance
    }

    /**
     * Cached result of getUser; clearSession resets it so the next getUser call fetches again.
     */
    private var user: User? = null

    /**
     * Read from the password safe on every access rather than cached; null when nothing is stored.
     */
    val userName get() = passwordSafe[ARENA_CREDENTIALS]?.userName

    internal val token get() = passwordSafe[ARENA_CREDENTIALS]?.getPasswordAsString()

    val hasCredentials get() = userName != null && token != null

    /**
     * Becomes false once obtainApiToken stores a freshly obtained token; a session started by load
     * from stored credentials leaves it true.
     */
    var isRestored = true
        private set

    /**
     * Guards startSession and endSession so the interceptor is added or removed, and listeners are
     * notified, once per transition.
     */
    private var isActive = false

    // completed once a pending login finishes or is superseded by a new one
    private val loginDeferred = AtomicReference<CompletableDeferred<Boolean>>()

    /**
     * The callback value is percent-encoded so the signed service URL travels as a single query
     * parameter value.
     */
    val loginUrl get() = "${AUTH_SERVER_URL / CAS_TOKEN_ENDPOINT}?callback=${URLUtil.encodeURIComponent(ApiTokenReceiver.signedServiceUrl)}"

    val logoutUrl get() = SERVER_CAS_LOGOUT_ENDPOINT

    interface Listener {
        fun sessionStarted(session: ArenaSession) {}
        fun sessionEnded(session: ArenaSession) {}
    }

    /**
     * The token is read each time a request passes through, not when this interceptor is created,
     * so it always uses the currently stored credentials.
     */
    private val authTokenRequestInterceptor = { nextInterceptor: (Request) -> Request ->
        { request: Request ->
            val headers = mutableMapOf("Authorization" to "Token $token")
            // Upload and download requests keep their own Accept header; every other request asks
            // for JSON:API.
            if (request !is UploadRequest && request !is DownloadRequest) {
                headers += "Accept" to "application/vnd.api+json"
            }
            request.header(headers)
            nextInterceptor(request)
        }
    }

    /**
     * A 403 on a request that carried an Authorization header is treated as a rejected token, so
     * the session is cleared before the response continues down the chain.
     */
    private val logoutOnForbiddenResponseInterceptor = { nextInterceptor: (Request, Response) -> Response ->
        { request: Request, response: Response ->
            if (response.statusCode == 403 && request.headers.containsKey("Authorization")) // invalid token
                clearSession()
            nextInterceptor(request, response)
        }
    }

    /**
     * Clears the session first so no old token is sent. A login that is still pending gets its
     * deferred completed with false, releasing whoever awaits it. The new deferred completes only
     * when obtainApiToken finishes.
     */
    fun login(): CompletableDeferred<Boolean> {
        clearSession()

        val deferred = CompletableDeferred<Boolean>()
        loginDeferred.getAndSet(deferred)?.complete(false)
        BrowserUtil.open(loginUrl)

        return deferred
    }

    /**
     * getAndSet(null) in both branches lets at most one completion reach the pending login
     * deferred. On failure the logout notification is sent and the waiter receives false.
     */
    suspend fun obtainApiToken(casToken: String): Boolean {
        val result = Fuel.post(AUTH_SERVER_URL / TOKEN_ENDPOINT)
            .jsonBody("{\"cas_token\":\"$casToken\"}")
            .awaitObjectResponse(jacksonDeserializerOf<TokenResponse>(), pooledThreadContext)
            .third.mapArenaServerError()

        return result.fold(
            success = { token ->
                passwordSafe[ARENA_CREDENTIALS] = Credentials(token.username, token.token)
                isRestored = false
                startSession(token.username)
                getUser()
                loginDeferred.getAndSet(null)?.complete(true)
                true
            },
            failure = {
                notifyLogoutEvent()
                loginDeferred.getAndSet(null)?.complete(false)
                false
            }
        )
    }

    /**
     * Fetches only while a session is active and nothing is cached. A failed fetch leaves user
     * null, so the next call tries again.
     */
    suspend fun getUser(): User? {
        if (user == null && isActive) {
            val result = Fuel.get(BaseUrlPaths.arenaApi1 / "users" / "me")
                .awaitObjectResponse(jsonApiDeserializerOf(loginResourceConverter, User::class), pooledThreadContext)
                .third.mapArenaServerError()
            when (result) {
                is Result.Success -> user = result.value
                is Result.Failure -> user = null
            }
        }
        return user
    }

    fun logoutServer() {
        BrowserUtil.open(logoutUrl)
    }

    fun clearSession() {
        passwordSafe[ARENA_CREDENTIALS] = null
        user = null
        endSession()
    }

    /**
     * Opens the server logout page in the browser, then drops local credentials and ends the
     * session.
     */
    fun logoutCompletely() {
        logoutServer()
        clearSession()
    }

    /**
     * Checks for stored credentials first, so no network call is made when nothing is stored.
     */
    suspend fun isValid(): Boolean {
        return hasCredentials && isTokenValid()
    }

    /**
     * Example: a stored token the server rejects makes isValid false, so the browser login runs.
     * If that login yields false, for instance because another login superseded it, the session is
     * cleared again.
     */
    suspend fun load(): Boolean {
        val name = userName
        return if (isValid() && name != null) {
            startSession(name)
            true
        } else
            login().await().also {
                if (!it) clearSession()
            }
    }

    /**
     * The interceptor is registered globally, but endSession removes it, so it stays in effect
     * only until the current session ends.
     */
    fun autoLogoutOnForbiddenResponse() {
        FuelManager.instance.addResponseInterceptor(logoutOnForbiddenResponseInterceptor)
    }

    /**
     * Any successful response from users/me counts as valid. Any failure, including network
     * errors, counts as invalid.
     */
    private suspend fun isTokenValid(): Boolean {
        if (token == null)
            return false
        return Fuel.get(AUTH_SERVER_URL / TOKEN_CHECK_ENDPOINT)
            .header(
                mapOf(
                    "Authorization" to "Token $token",
                    "Accept" to "application/vnd.api+json"
                )
            ).awaitStringResult().fold({ true }, { false })
    }

    private fun getLoginBody(userName: String, password: OneTimeString): OneTimeString {
        // The body is assembled from byte arrays, so the password is never placed in an
        // intermediate String.
        val bodyContent = "{\"username\": \"$userName\", \"password\": \"".toByteArray() + password.toByteArray(true) + "\"}".toByteArray()
        return OneTimeString(bodyContent, clearChars = true)
    }

    /**
     * Only the first start after an inactive period adds the interceptor and notifies. Later calls
     * return early.
     */
    private fun startSession(userName: String) {
        if (isActive) return
        FuelManager.instance.addRequestInterceptor(authTokenRequestInterceptor)
        isActive = true
        notifyLoginEvent(userName)
    }

    private fun endSession() {
        if (!isActive) return
        FuelManager.instance.run {
            removeRequestInterceptor(authTokenRequestInterceptor)
            removeResponseInterceptor(logoutOnForbiddenResponseInterceptor)
        }
        isActive = false
        notifyLogoutEvent()
    }

    private fun notifyLoginEvent(userName: String) {
        // Listeners are notified synchronously before the balloon is shown. Earlier session
        // notifications are expired so only the newest remains.
        ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).sessionStarted(this)

        expireNotifications()
        Notification(
            NOTIFICATIONS_GROUP,
            arenaMessage("arena.login.success.notify.title"),
            arenaMessage("arena.login.success.notify.description", userName),
            NotificationType.INFORMATION
        ).addAction(object : AnAction(arenaMessage("arena.logout.text")) {
            // The logout action clears the local session only and does not open the server logout
            // page.
            override fun actionPerformed(e: AnActionEvent) {
                clearSession()
            }
        }).notify()
    }

    private fun notifyLogoutEvent() {
        ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).sessionEnded(this)

        expireNotifications()
        val logoutNotification = Notification(
            NOTIFICATIONS_GROUP,
            arenaMessage("arena.logout.success.notify.title"),
            arenaMessage("arena.logout.success.notify.description"),
            NotificationType.INFORMATION
        )
        logoutNotification.notify()

        // The logout balloon expires itself after 10 seconds on the application scheduler.
        AppExecutorUtil.getAppScheduledExecutorService().schedule(
            logoutNotification::expire, 10L, TimeUnit.SECONDS
        )
    }

    private fun expireNotifications() {
        // Only notifications in this class's group are expired, leaving other plugins'
        // notifications untouched.
        NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, null)
            .filter { it.groupId == NOTIFICATIONS_GROUP }
            .forEach { it.expire() }
    }

    companion object {

        val TOPIC = Topic(Listener::class.java)

        val AUTH_SERVER_URL = BaseUrlPaths.arenaApi1

        private const val TOKEN_ENDPOINT = "token"

        private const val CAS_TOKEN_ENDPOINT = "cas-token"

        private val SERVER_CAS_LOGOUT_ENDPOINT = BaseUrlPaths.arenaServices / "cas-logout"

        private const val TOKEN_CHECK_ENDPOINT = "users/me"

        private val SERVICE_NAME = generateServiceName("Arena IDE", "sk.torvevel.kpi.arena")

        /**
         * A single entry in the password safe holds both the user name and the token.
         */
        private val ARENA_CREDENTIALS = CredentialAttributes(SERVICE_NAME)

        private const val NOTIFICATIONS_GROUP = "arena-session"

    }
}
