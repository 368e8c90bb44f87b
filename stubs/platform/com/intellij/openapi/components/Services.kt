// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus

/** Creates on first request the services that plugin.xml registers, and the platform's own. */
abstract class ComponentManagerImpl(private val serviceTag: String) {
    abstract val messageBus: MessageBus
    protected abstract val owner: Project?
    private val services = LinkedHashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
        services[serviceClass]?.let { return it as T }
        val registered = PluginDescriptor.extensions(serviceTag).any { it["serviceImplementation"] == serviceClass.name }
        // Light services annotated with @Service are accepted by the platform without a plugin.xml
        // entry, but fail this check unless their class name starts with com.intellij.
        check(registered || serviceClass.name.startsWith("com.intellij.")) { "service ${serviceClass.name} is not registered" }
        val constructor = serviceClass.declaredConstructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
            ?: serviceClass.getDeclaredConstructor()
        constructor.isAccessible = true
        val service = if (constructor.parameterCount == 1) constructor.newInstance(owner) else constructor.newInstance()
        services[serviceClass] = service
        val project = owner
        if (service is Disposable && project != null) Disposer.register(project, service)
        service as T
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = synchronized(services) { services[serviceClass] as T? }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
