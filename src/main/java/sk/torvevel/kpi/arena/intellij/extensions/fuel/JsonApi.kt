/*
 * Builds Fuel deserializers that parse JSON:API bodies with the supplied ResourceConverter and
 * hand back only the primary data, as one resource or as a list. Each factory has a KClass form
 * and a reified inline form that just passes T::class.
 */
package sk.torvevel.kpi.arena.intellij.extensions.fuel

import com.github.jasminb.jsonapi.ResourceConverter
import com.github.kittinunf.fuel.core.ResponseDeserializable

import java.io.InputStream

import kotlin.reflect.KClass

/**
 * Returns the primary data of a JSON:API document, unwrapped from its document.
 */
fun <T: Any> jsonApiDeserializerOf(resourceConverter: ResourceConverter, cls: KClass<T>) = object: ResponseDeserializable<T> {
    // The byte and stream overloads both parse the body, and get() returns just the data, so
    // document-level meta and links are dropped.
    override fun deserialize(bytes: ByteArray) = resourceConverter.readDocument(bytes, cls.java).get()
    override fun deserialize(inputStream: InputStream) = resourceConverter.readDocument(inputStream, cls.java).get()
}

inline fun <reified T: Any> jsonApiDeserializerOf(resourceConverter: ResourceConverter) = jsonApiDeserializerOf(
    resourceConverter, T::class
)

/**
 * Same approach for collection documents.
 */
fun <T: Any> jsonApiListDeserializerOf(resourceConverter: ResourceConverter, cls: KClass<T>) = object: ResponseDeserializable<List<T>> {
    // readDocumentCollection expects the document's primary data to be an array of resources.
    override fun deserialize(bytes: ByteArray) = resourceConverter.readDocumentCollection(bytes, cls.java).get()
    override fun deserialize(inputStream: InputStream) = resourceConverter.readDocumentCollection(inputStream, cls.java).get()
}

inline fun <reified T: Any> jsonApiListDeserializerOf(resourceConverter: ResourceConverter) = jsonApiListDeserializerOf(
    resourceConverter, T::class
)
