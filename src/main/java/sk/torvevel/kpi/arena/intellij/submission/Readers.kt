/*
 * Turns a streamed JSON submission into a flat sequence of events emitted on a flow. Each object
 * is split in two. A header event is built from its leading fields and emitted at once. A tail
 * event is built from the remaining fields when the closing brace is reached. A "tasks" array
 * found while reading is walked recursively, so the flow yields an object's header, then its child
 * tasks' events, then its tail.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.introspect.AnnotatedField
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.flow.FlowCollector
import java.lang.reflect.Field
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

suspend fun FlowCollector<SubmissionEvent>.readSubmissionEvents(
    parser: SuspendableParserProxy,
    mapper: ObjectMapper
) {
    // Moves onto the root's opening brace, which the header reader checks for.
    parser.nextToken()
    readSubmissionEventHeader(parser, mapper, SubmissionRootHeader::class)
    // Root fields between the header and "tasks" are skipped token by token and never collected;
    // stopping on the "tasks" name lets the child reader's next token be the array start.
    while (parser.currentToken != JsonToken.FIELD_NAME || parser.currentName != "tasks") {
        parser.nextToken()
    }
    readSubmissionEventChildTasks(parser, mapper)
    readSubmissionEventTail(SubmissionRootTail::class, parser, mapper)
}

/**
 * Emits the leading fields of the current object as one header event, with the class picked from
 * the "type" value when none is given ("system" or anything else), and returns that "type" text,
 * or "root" when absent, so the caller can pick the tail class.
 */
private suspend fun FlowCollector<SubmissionEventHeader>.readSubmissionEventHeader(
    parser: SuspendableParserProxy,
    mapper: ObjectMapper,
    eventCls: KClass<out SubmissionEventHeader>? = null
): String {
    check(parser.currentToken == JsonToken.START_OBJECT)
    val builderMap = mutableMapOf<String, JsonNode>()
    var eventClass = eventCls
    // with a known header class only its fields are collected; otherwise everything until 'type' decides the class
    var headerKeys = eventClass?.getDeserializableMemberProperties()?.map { getFieldName(mapper, it.javaField!!) }
    var readHeaderFieldCount = 0
    // Stops as soon as every header field has been read, or on the first field past the header when
    // a nullable one is left out, leaving the parser inside the object so the tail reader picks up
    // the remaining fields.
    while ((headerKeys == null || readHeaderFieldCount < headerKeys.size) && parser.nextToken() != null) {
        if (parser.currentToken != JsonToken.FIELD_NAME) continue
        val key = parser.currentName!!
        if (headerKeys != null && key !in headerKeys) break
        parser.nextToken()
        val value = mapper.readTree<JsonNode>(parser.parser)
        // Once the class is known, the count restarts from the fields already kept that belong to
        // it; e.g. two earlier fields, one a header key, give a count of 1 before "type" itself is
        // stored.
        if (eventClass == null && key == "type") {
            eventClass = when (value.asText()) {
                "system" -> SystemTaskHeader::class
                else -> ScoredTaskHeader::class
            }
            headerKeys = eventClass.getDeserializableMemberProperties().map { getFieldName(mapper, it.javaField!!) }
            readHeaderFieldCount = headerKeys.count { it in builderMap.keys }
        }
        if (headerKeys == null || key in headerKeys) {
            builderMap[key] = value
            readHeaderFieldCount++
        }
    }
    if (eventClass == null)
        throw IllegalArgumentException("no 'type' key occurred in the stream, impossible to determine header type")
    val eventNode = mapper.createObjectNode()
    eventNode.setAll<ObjectNode>(builderMap)
    emit(mapper.treeToValue(eventNode, eventClass.java))
    return eventNode["type"]?.textValue() ?: "root"
}

private suspend fun FlowCollector<SubmissionEvent>.readSubmissionEventChildTasks(
    parser: SuspendableParserProxy,
    mapper: ObjectMapper
) {
    // The parser must sit on the "tasks" field name; each array element is read as a header plus a
    // tail class looked up in taskTailTypeMap.
    check(parser.nextToken() == JsonToken.START_ARRAY)
    while (true) {
        if (parser.nextToken() == JsonToken.END_ARRAY) return
        val taskType = readSubmissionEventHeader(parser, mapper)
        val taskCls = taskTailTypeMap[taskType]
            ?: throw IllegalArgumentException("unexpected task type: $taskType")
        readSubmissionEventTail(taskCls, parser, mapper)
    }
}

suspend fun FlowCollector<SubmissionEvent>.readSubmissionEventTail(
    taskCls: KClass<out SubmissionEventTail>,
    parser: SuspendableParserProxy,
    mapper: ObjectMapper
) {
    val builderMap = mutableMapOf<String, JsonNode>()
    while (true) {
        // A header that stopped early leaves the parser on the first tail field's name.
        val token = if (parser.currentToken == JsonToken.FIELD_NAME) parser.currentToken else parser.nextToken()
        // readTree consumes nested objects whole, so only this object's own closing brace ends the
        // loop.
        if (token == JsonToken.END_OBJECT) break
        if (parser.currentToken != JsonToken.FIELD_NAME) continue
        val key = parser.currentName!!
        // Nested tasks are emitted as child events in place, not stored in this tail; the loop
        // then resumes from the array's closing bracket.
        if (key == "tasks") {
            readSubmissionEventChildTasks(parser, mapper)
            continue
        }
        parser.nextToken()
        builderMap[key] = mapper.readTree(parser.parser)
    }
    val eventNode = mapper.createObjectNode()
    eventNode.setAll<ObjectNode>(builderMap)
    emit(mapper.treeToValue(eventNode, taskCls.java))
}

/**
 * Applies the mapper's naming strategy so header keys match the names in the stream, falling back
 * to the raw field name.
 */
private fun getFieldName(mapper: ObjectMapper, field: Field): String {
    val annotatedField = AnnotatedField(null, field, null)
    return mapper.propertyNamingStrategy
        ?.nameForField(mapper.deserializationConfig, annotatedField, field.name)
        ?: field.name
}

private fun <T : Any> KClass<T>.getDeserializableMemberProperties(): List<KProperty1<T, *>> {
    return this.memberProperties.filterNot {
        it.javaField?.isAnnotationPresent(JsonIgnore::class.java) == true
    }
}
