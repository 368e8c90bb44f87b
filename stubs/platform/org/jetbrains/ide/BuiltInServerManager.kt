// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package org.jetbrains.ide

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.util.concurrent.DefaultThreadFactory
import org.jetbrains.builtInWebServer.acquireToken
import org.jetbrains.io.send

/** The built-in HTTP server on 127.0.0.1, started on first use of [port]. */
class BuiltInServerManager private constructor() {
    /**
     * The server binds on the first read of port, while the platform starts its server along with
     * the application.
     */
    val port: Int by lazy { start() }

    /** The RestServices of plugin.xml, created on the first request (after the port is known). */
    private val services: List<RestService> by lazy {
        PluginDescriptor.extensions("httpRequestHandler").map { it.instance<RestService>("implementation") }
    }

    private fun start(): Int {
        val bootstrap = ServerBootstrap()
            .group(NioEventLoopGroup(1, DefaultThreadFactory("built-in-server", true)))
            .channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(channel: SocketChannel) {
                    channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(16 * 1024 * 1024), Handler())
                }
            })
        // The platform's server searches from 63342; this stub tries 100 ports starting one
        // higher.
        for (port in DEFAULT_PORT until DEFAULT_PORT + 100) {
            if (bootstrap.bind("127.0.0.1", port).awaitUninterruptibly().isSuccess) {
                println("Built-in server: http://127.0.0.1:$port")
                return port
            }
        }
        error("no free port for the built-in server from $DEFAULT_PORT")
    }

    /** Hands each request to the pool, as services may block. */
    private inner class Handler : SimpleChannelInboundHandler<FullHttpRequest>(false) {
        override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
            AppExecutorUtil.getAppExecutorService().execute {
                try {
                    handle(request, context)
                } catch (e: Throwable) {
                    logger.warn(e)
                    sendText(request, context, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.toString())
                } finally {
                    request.release()
                }
            }
        }

        override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
            context.close()
        }
    }

    private fun handle(request: FullHttpRequest, context: ChannelHandlerContext) {
        val decoder = QueryStringDecoder(request.uri())
        val name = decoder.path().removePrefix("/api/").trimEnd('/')
        val service = services.firstOrNull { it.getServiceName() == name }
            ?.takeIf { decoder.path().startsWith("/api/") && (request.method() == HttpMethod.GET || request.method() == HttpMethod.POST) }
        val token = decoder.parameters()["_ijt"]?.lastOrNull()
        when {
            service == null -> sendText(request, context, HttpResponseStatus.NOT_FOUND, "Not found: ${decoder.path()}")
            // A request without _ijt passes here, while the platform checks the request's origin
            // and may ask the user before serving it.
            token != null && token != acquireToken() -> sendText(request, context, HttpResponseStatus.FORBIDDEN, "Wrong token")
            else -> service.execute(decoder, request, context)?.let { sendText(request, context, HttpResponseStatus.BAD_REQUEST, it) }
        }
    }

    private fun sendText(request: FullHttpRequest, context: ChannelHandlerContext, status: HttpResponseStatus, text: String) {
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(text, Charsets.UTF_8))
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8")
        response.send(context.channel(), request)
    }

    companion object {
        private const val DEFAULT_PORT = 63343
        private val logger = Logger.getInstance(BuiltInServerManager::class.java.name)
        private val instance = BuiltInServerManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
