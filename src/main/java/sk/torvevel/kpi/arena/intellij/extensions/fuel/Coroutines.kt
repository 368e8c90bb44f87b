/*
 * Coroutine helpers for Fuel requests that run the request on a coroutine context, by default
 * pooledThreadContext, and hand back the outcome in three shapes. Every path ends in the private
 * await, which switches context and calls awaitResponseResult with a deserializer. The
 * deserializer can be a byte array one, a string one with a charset, one the caller supplies, a
 * Jackson one built from a reified type, or a JSON:API one built from a ResourceConverter. The
 * Response variants return request, response and Result together, the plain variants unwrap the
 * value, and the Result variants return only the Result.
 */
package sk.torvevel.kpi.arena.intellij.extensions.fuel

import com.fasterxml.jackson.core.type.TypeReference
import com.github.jasminb.jsonapi.ResourceConverter
import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.ByteArrayDeserializer
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.jackson.defaultMapper
import com.github.kittinunf.result.Result
import java.io.InputStream
import java.io.Reader
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import sk.torvevel.kpi.arena.intellij.extensions.openapi.pooledThreadContext

/**
 * The request and its deserialization run inside scope, while the caller suspends until the full
 * triple comes back.
 */
private suspend fun <T : Any, U : Deserializable<T>> Request.await(
    deserializable: U,
    scope: CoroutineContext
): Triple<Request, Response, Result<T, FuelError>> {
    return withContext(scope) {
        this@await.awaitResponseResult(deserializable)
    }
}

suspend fun Request.awaitByteArrayResponse(
    scope: CoroutineContext = pooledThreadContext
): Triple<Request, Response, Result<ByteArray, FuelError>> {
    val deserializable = ByteArrayDeserializer()
    return await(deserializable, scope)
}

suspend fun Request.awaitStringResponse(
    charset: Charset = Charsets.UTF_8,
    scope: CoroutineContext = pooledThreadContext
): Triple<Request, Response, Result<String, FuelError>> {
    val deserializable = StringDeserializer(charset)
    return await(deserializable, scope)
}

suspend fun <U : Any> Request.awaitObjectResponse(
    deserializable: ResponseDeserializable<U>,
    scope: CoroutineContext = pooledThreadContext
): Triple<Request, Response, Result<U, FuelError>> {
    return await(deserializable, scope)
}

suspend fun Request.awaitByteArray(
    scope: CoroutineContext = pooledThreadContext
): ByteArray {
    val deserializable = ByteArrayDeserializer()
    // get returns the value on success and throws the FuelError on failure, so callers who want no
    // exception should use awaitByteArrayResult instead.
    return await(deserializable, scope).third.get()
}

suspend fun Request.awaitString(
    charset: Charset = Charsets.UTF_8,
    scope: CoroutineContext = pooledThreadContext
): String {
    val deserializable = StringDeserializer(charset)
    return await(deserializable, scope).third.get()
}

suspend fun <U : Any> Request.awaitObject(
    deserializable: ResponseDeserializable<U>,
    scope: CoroutineContext = pooledThreadContext
): U {
    return await(deserializable, scope).third.get()
}

suspend fun Request.awaitByteArrayResult(
    scope: CoroutineContext = pooledThreadContext
): Result<ByteArray, FuelError> {
    // Builds on the Response variant and drops the request and response, keeping failures as a
    // value rather than throwing.
    return awaitByteArrayResponse(scope).third
}

suspend fun Request.awaitStringResult(
    charset: Charset = Charsets.UTF_8,
    scope: CoroutineContext = pooledThreadContext
): Result<String, FuelError> {
    return awaitStringResponse(charset, scope).third
}

suspend fun <U : Any> Request.awaitObjectResult(
    deserializable: ResponseDeserializable<U>,
    scope: CoroutineContext = pooledThreadContext
): Result<U, FuelError> {
    // This is the only variant that catches exceptions thrown while awaiting. An exception that is
    // already a FuelError is reused, any other is wrapped, and either way it comes back as a
    // failed Result.
    try {
        return awaitObjectResponse(deserializable, scope).third
    } catch (e: Exception) {
        val fuelError = e as? FuelError
            ?: FuelError.wrap(e)
        return Result.error(fuelError)
    }
}

/**
 * The function must be inline for U to be reified. Reification lets each TypeReference keep the
 * full type with its generic arguments, so for U = List<Foo> Jackson builds Foo elements rather
 * than plain maps.
 */
inline suspend fun <reified U : Any> Request.awaitResponseObject(
    scope: CoroutineContext = pooledThreadContext
): Triple<Request, Response, Result<U, FuelError>> {
    // The mapper is read once and shared by all four overloads, which differ only in the input
    // source they parse.
    val mapper = defaultMapper
    val deserializable = object : ResponseDeserializable<U> {
        override fun deserialize(reader: Reader): U? {
            return mapper.readValue(reader, object : TypeReference<U>() {})
        }

        override fun deserialize(content: String): U? {
            return mapper.readValue(content, object : TypeReference<U>() {})
        }

        override fun deserialize(bytes: ByteArray): U? {
            return mapper.readValue(bytes, object : TypeReference<U>() {})
        }

        override fun deserialize(inputStream: InputStream): U? {
            return mapper.readValue(inputStream, object : TypeReference<U>() {})
        }
    }
    return awaitObjectResponse(deserializable, scope)
}

inline suspend fun <reified U : Any> Request.awaitJsonApiObject(
    resourceConverter: ResourceConverter,
    scope: CoroutineContext = pooledThreadContext
): Triple<Request, Response, Result<U, FuelError>> {
    // The deserializer built from the converter then goes through awaitObjectResponse like any
    // caller-supplied one.
    val deserializable = jsonApiDeserializerOf<U>(resourceConverter)
    return awaitObjectResponse(deserializable, scope)
}

inline suspend fun <reified U : Any> Request.awaitJsonApiListOf(
    resourceConverter: ResourceConverter,
    scope: CoroutineContext = pooledThreadContext
): Triple<Request, Response, Result<List<U>, FuelError>> {
    // Same path as awaitJsonApiObject, but the Result holds List<U>.
    val deserializable = jsonApiListDeserializerOf<U>(resourceConverter)
    return awaitObjectResponse(deserializable, scope)
}
