/*
 * Handles the browser callback of a login flow through the IDE's built-in web server and answers
 * each request with an HTML page, a redirect or a plain OK. A request with a cas_token, arriving
 * while ArenaSession has no credentials, is exchanged for an API token. It is answered with a
 * temporary redirect back to this same endpoint carrying success=true or failure=true, and that
 * second request renders the matching Freemarker template. On success the visible IDE frame is
 * also brought to the front.
 */
package sk.torvevel.kpi.arena.intellij.login

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.io.BufferExposingByteArrayOutputStream
import com.intellij.openapi.util.io.StreamUtil
import com.intellij.openapi.wm.WindowManager
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.jetbrains.builtInWebServer.acquireToken
import org.jetbrains.ide.BuiltInServerManager
import org.jetbrains.ide.RestService
import org.jetbrains.io.addNoCache
import org.jetbrains.io.response
import org.jetbrains.io.send
import sk.torvevel.kpi.arena.intellij.ui.FreemarkerTemplates

@Suppress("CompanionObjectInExtension")
class ApiTokenReceiver : RestService() {
    companion object {
        const val SERVICE_NAME = "arenaToken"

        /**
         * The port is read once, when the companion is initialised, so SERVICE_URL keeps that port
         * for the life of the class.
         */
        private val PORT = BuiltInServerManager.getInstance().port
        val SERVICE_URL = "http://127.0.0.1:$PORT/api/$SERVICE_NAME"

        /**
         * The getter runs on every access, so each read calls acquireToken again and appends that
         * result as _ijt.
         */
        val signedServiceUrl: String
            get() = "$SERVICE_URL?_ijt=${acquireToken()}"
    }

    override fun getServiceName() = SERVICE_NAME

    override fun execute(
        urlDecoder: QueryStringDecoder,
        request: FullHttpRequest,
        context: ChannelHandlerContext
    ): String? = runBlocking {
        val arenaSession = ApplicationManager.getApplication().getService(ArenaSession::class.java)
            ?: throw RuntimeException("Cannot find service ${ArenaSession::class.java.name} " +
                    "(classloader=${ArenaSession::class.java.classLoader})")

        val casToken = getStringParameter("cas_token", urlDecoder)
        val success = getBooleanParameter("success", urlDecoder, false)
        val failure = getBooleanParameter("failure", urlDecoder, false)

        // Branch order matters: the success and failure flags are checked before cas_token. So the
        // redirect target "?success=true", which carries no token, renders the success page rather
        // than the "Token not acquired" error.
        when {
            success -> {
                sendHtmlResponse(
                    request,
                    context,
                    "loginSuccessful",
                    mapOf("username" to arenaSession.userName.orEmpty())
                )
                // Bringing the frame forward is posted with invokeLater under the default modality
                // state instead of running on this server thread.
                ApplicationManager.getApplication().invokeLater(
                    {
                        val frame = WindowManager.getInstance().findVisibleFrame()
                        frame?.toFront()
                    },
                    ModalityState.defaultModalityState()
                )
            }

            failure -> {
                sendHtmlResponse(
                    request,
                    context,
                    "loginFailure",
                    mapOf("retryLink" to arenaSession.loginUrl)
                )
            }

            casToken == null -> {
                sendHtmlResponse(
                    request,
                    context,
                    "loginFailure",
                    mapOf(
                        "errors" to listOf("Token not acquired"), "retryLink" to arenaSession.loginUrl
                    )
                )
            }

            // A token is exchanged only while the session lacks credentials; a repeated callback
            // with a cas_token falls through to the plain OK in the else branch.
            !arenaSession.hasCredentials -> {
                val redirectResponse = DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1, HttpResponseStatus.TEMPORARY_REDIRECT
                )

                // This local success shadows the query flag of the same name.
                val success = arenaSession.obtainApiToken(casToken)
                if (success) {
                    redirectResponse.headers().set(
                        "Location", "$SERVICE_URL?success=true"
                    )
                } else {
                    redirectResponse.headers().set(
                        "Location", "$SERVICE_URL?failure=true"
                    )
                }

                sendResponse(request, context, redirectResponse)
            }

            else -> {
                sendOk(request, context)
            }
        }

        null
    }

    internal fun sendHtmlResponse(
        request: HttpRequest, context: ChannelHandlerContext,
        templateName: String, templateContext: Map<String, Any> = emptyMap()
    ) {
        val pageTemplate = FreemarkerTemplates.processTemplate(
            templateName,
            templateContext
        )

        // The rendered page is copied into a buffer whose internal array is wrapped for Netty;
        // passing size() limits the wrapped range to the bytes actually written.
        @Suppress("UnstableApiUsage") BufferExposingByteArrayOutputStream().use { responseBuffer ->
            ByteArrayInputStream(
                pageTemplate.toByteArray(Charsets.UTF_8)
            ).use { templateInputStream ->
                responseBuffer.write(StreamUtil.readBytes(templateInputStream))
            }

            val response = response(
                "text/html",
                Unpooled.wrappedBuffer(responseBuffer.internalBuffer, 0, responseBuffer.size())
            )
            // The page is marked not cacheable, and X-Frame-Options Deny stops browsers from
            // showing it inside a frame.
            response.addNoCache()
            response.headers().set("X-Frame-Options", "Deny")
            val channel = context.channel()
            response.send(channel, request)
        }
    }
}
