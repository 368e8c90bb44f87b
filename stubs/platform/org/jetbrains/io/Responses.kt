// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package org.jetbrains.io

import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.LastHttpContent

fun response(contentType: String, content: ByteBuf): FullHttpResponse =
    DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content).apply {
        headers().set(HttpHeaderNames.CONTENT_TYPE, contentType)
    }

fun HttpResponse.addNoCache(): HttpResponse = apply {
    headers().set(HttpHeaderNames.CACHE_CONTROL, "no-cache, no-store, must-revalidate, max-age=0")
    headers().set(HttpHeaderNames.PRAGMA, HttpHeaderValues.NO_CACHE)
}

/** Writes the response and closes the connection (one request per connection). */
@Suppress("UNUSED_PARAMETER")
fun HttpResponse.send(channel: Channel, request: HttpRequest?) {
    // The request is ignored and the connection is always closed; the platform keeps it open when
    // the request asks for keep-alive.
    headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE)
    if (this is FullHttpResponse) {
        HttpUtil.setContentLength(this, content().readableBytes().toLong())
        channel.writeAndFlush(this).addListener(ChannelFutureListener.CLOSE)
    } else {
        channel.write(this)
        channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT).addListener(ChannelFutureListener.CLOSE)
    }
}
