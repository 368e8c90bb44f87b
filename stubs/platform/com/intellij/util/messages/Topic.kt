// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(val displayName: String, val listenerClass: Class<L>) {
    constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

    override fun toString() = displayName
}

/** Delivers to its own subscribers, then to those of its children (the project buses). */
class MessageBus(private val parent: MessageBus? = null) {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
    private val children = CopyOnWriteArrayList<MessageBus>()

    init {
        parent?.children?.add(this)
    }

    fun connect(): MessageBusConnection = MessageBusConnection(this)

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        connect().also { Disposer.register(parentDisposable, it) }

    @Suppress("UNCHECKED_CAST")
    fun <L> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            when {
                method.declaringClass == Any::class.java -> when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> topic.toString()
                }
                else -> {
                    // A subscriber that throws stops delivery to the rest and reaches the caller
                    // wrapped by reflection, unlike the platform bus, which still calls the other
                    // subscribers before rethrowing.
                    deliver(topic) { method.invoke(it, *(args ?: emptyArray())) }
                    null
                }
            }
        } as L

    private fun deliver(topic: Topic<*>, call: (Any) -> Unit) {
        subscribers.filter { it.first === topic }.forEach { call(it.second) }
        children.forEach { it.deliver(topic, call) }
    }

    internal fun add(entry: Pair<Topic<*>, Any>) = subscribers.add(entry)

    internal fun remove(entries: List<Pair<Topic<*>, Any>>) = subscribers.removeAll(entries.toSet())

    fun dispose() {
        parent?.children?.remove(this)
        children.clear()
        subscribers.clear()
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val own = mutableListOf<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        val entry = topic to handler
        own += entry
        bus.add(entry)
    }

    override fun dispose() {
        bus.remove(own)
    }
}
