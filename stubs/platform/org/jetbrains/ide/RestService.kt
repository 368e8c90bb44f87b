// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package org.jetbrains.ide

import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.io.send

/** Answers GET/POST /api/<serviceName> on the built-in server; see BuiltInServerManager. */
abstract class RestService {
    abstract fun getServiceName(): String

    /** Sends its own response and returns null, or returns an error message to answer with. */
    abstract fun execute(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): String?

    protected fun getStringParameter(name: String, urlDecoder: QueryStringDecoder): String? =
        urlDecoder.parameters()[name]?.lastOrNull()

    protected fun getBooleanParameter(name: String, urlDecoder: QueryStringDecoder, defaultValue: Boolean): Boolean {
        val value = getStringParameter(name, urlDecoder) ?: return defaultValue
        return value.isEmpty() || value.toBoolean()
    }

    protected fun sendOk(request: HttpRequest, context: ChannelHandlerContext) =
        sendResponse(request, context, DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.EMPTY_BUFFER))

    protected fun sendResponse(request: HttpRequest, context: ChannelHandlerContext, response: HttpResponse) =
        response.send(context.channel(), request)
}
