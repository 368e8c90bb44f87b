/*
 * Gives Fuel's request/response/result triple readable property names, and turns a plain
 * InputStream-reading function into a Fuel deserializer.
 */
package sk.torvevel.kpi.arena.intellij.extensions.fuel

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.result.Result

import java.io.InputStream

val <U : Any> Triple<Request, Response, Result<U, FuelError>>.request get() = first
val <U: Any> Triple<Request, Response, Result<U, FuelError>>.response get() = second
val <U: Any> Triple<Request, Response, Result<U, FuelError>>.result get() = third

/**
 * Only the stream overload is overridden, so the lambda receives the response body as an
 * InputStream.
 */
fun <T: Any> responseStreamDeserializable(deserializer: (InputStream) -> T) = object: ResponseDeserializable<T> {
    override fun deserialize(inputStream: InputStream) = deserializer(inputStream)
}
