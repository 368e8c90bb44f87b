// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import java.io.File
import java.util.Properties
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/** Names the stored property of a primary constructor `var` (Kotlin puts it on the parameter). */
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)

/** A project's properties, kept in <project>/.idea/arena.properties so a reopened folder finds them. */
class PropertiesComponent(project: Project) {
    private val file = File(requireNotNull(project.basePath) { "project without a folder" }, ".idea/arena.properties")

    /** Sets each @PropertyName property of [obj] to its stored value (null if none is stored). */
    fun loadFields(obj: Any) = synchronized(this) {
        val properties = load()
        annotated(obj).forEach { (name, property) -> property.set(obj, properties.getProperty(name)) }
    }

    /** Stores each @PropertyName property of [obj]; a null one is removed. */
    fun saveFields(obj: Any) = synchronized(this) {
        val properties = load()
        annotated(obj).forEach { (name, property) ->
            val value = property.get(obj) as String?
            if (value == null) properties.remove(name) else properties[name] = value
        }
        file.parentFile.mkdirs()
        file.outputStream().use { properties.store(it, null) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun annotated(obj: Any): List<Pair<String, KMutableProperty1<Any, Any?>>> {
        val properties = obj::class.memberProperties.associateBy { it.name }
        return obj::class.primaryConstructor?.parameters.orEmpty().mapNotNull { parameter ->
            val name = parameter.findAnnotation<PropertyName>()?.value ?: return@mapNotNull null
            name to properties[parameter.name] as KMutableProperty1<Any, Any?>
        }
    }

    private fun load() = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PropertiesComponent = project.getService(PropertiesComponent::class.java)
    }
}
