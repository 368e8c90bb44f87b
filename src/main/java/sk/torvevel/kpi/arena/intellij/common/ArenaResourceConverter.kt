/*
 * Extends the JSON:API resource converter so that fields annotated with RelationshipLinkage
 * receive the raw id and type of their named relationship. Both read methods first buffer the
 * input bytes and let the base class build the document. When that document has no errors and the
 * class has such fields, they parse the same bytes again as a Jackson tree and copy each
 * relationship's linkage onto the matching parsed object.
 */
package sk.torvevel.kpi.arena.intellij.common

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.jasminb.jsonapi.JSONAPIDocument
import com.github.jasminb.jsonapi.ResourceConverter
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.lang.reflect.Field

class ArenaResourceConverter(
    val objectMapper: ObjectMapper,
    baseUrl: String? = null,
    vararg valueTypes: Class<*>
) : ResourceConverter(objectMapper, baseUrl, *valueTypes) {

    override fun <T : Any> readDocument(dataStream: InputStream, clazz: Class<T>): JSONAPIDocument<T> {
        // the stream is buffered so it can be parsed both as a document and as a raw tree
        val inputData = dataStream.readBytes()

        val document = super.readDocument(ByteArrayInputStream(inputData), clazz)

        val relationshipIdFields = clazz.getAnnotatedFields(RelationshipLinkage::class)

        // Error documents, and classes without annotated fields, skip the second parse and are
        // returned exactly as the base class built them.
        return if (document.errors == null && relationshipIdFields.isNotEmpty()) {
            val jsonObject = objectMapper.readTree(ByteArrayInputStream(inputData))

            // If the parsed data is null or the JSON has no "data" key, the document comes back
            // without any linkage filled in.
            val documentData = document.get() ?: return document
            val jsonData = jsonObject["data"] ?: return document

            processRelationshipLinkage(documentData, jsonData, relationshipIdFields)

            document
        } else {
            document
        }
    }

    override fun <T : Any> readDocumentCollection(dataStream: InputStream, clazz: Class<T>): JSONAPIDocument<List<T>> {
        val inputData = dataStream.readBytes()

        val document = super.readDocumentCollection(ByteArrayInputStream(inputData), clazz)

        val relationshipIdFields = clazz.getAnnotatedFields(RelationshipLinkage::class)

        return if (document.errors == null && relationshipIdFields.isNotEmpty()) {
            val jsonObject = objectMapper.readTree(ByteArrayInputStream(inputData))

            val documentData = document.get() ?: return document
            val jsonData = jsonObject["data"] ?: return document

            // Parsed objects are paired with JSON entries by position. zip stops at the shorter
            // side, so if the lists differ in length, for example 3 objects against 2 entries, the
            // extra object is left unfilled.
            documentData.zip(jsonData).forEach { (obj, json) ->
                processRelationshipLinkage(obj, json, relationshipIdFields)
            }

            document
        } else {
            document
        }
    }

    // stores the raw id/type linkage of each annotated relationship into its field
    private fun <T> processRelationshipLinkage(obj: T, json: JsonNode, relationshipIdFields: List<Field>) {
        val jsonRelationships = json["relationships"] ?: return

        for (field in relationshipIdFields) {
            val relName = field.getAnnotation(RelationshipLinkage::class.java).value

            // A missing relationship, or one whose data is absent, null or a list, leaves the field
            // as it was.
            val jsonRel = jsonRelationships[relName]?.get("data")?.takeIf { it.isObject } ?: continue

            // asText turns the id and type into strings even when the JSON holds them as numbers.
            val id = jsonRel["id"].asText()
            val type = jsonRel["type"].asText()
            field.set(obj, ResourceLinkage(id, type))
        }
    }
}
