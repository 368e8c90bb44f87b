/*
 * Creates a message-bus Topic for listener type T, named "<SimpleName>-topic" by default.
 */
package sk.torvevel.kpi.arena.intellij.extensions.openapi

import com.intellij.util.messages.Topic

inline fun <reified T> createTopic(displayName: String = T::class.java.simpleName + "-topic") =
    Topic(displayName, T::class.java)
