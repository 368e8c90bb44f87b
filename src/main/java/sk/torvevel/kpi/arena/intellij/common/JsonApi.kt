package sk.torvevel.kpi.arena.intellij.common

import com.github.jasminb.jsonapi.ReflectionUtils
import java.lang.reflect.Field
import kotlin.reflect.KClass

/**
 * Get the list of [Field]s which are annotated by a particular annotation. This utility method will traverse
 * the reflection hierarchy of the given type and retrieve declared fields also from its parent classes.
 *
 * @param annotation annotation to search for
 * @param checkSuperclass flag denoting whether to check superclass for fields if none are declared in the child class
 * @return the list of annotated [Field]s or empty list if there are no matching [Field]s
 */
internal fun Class<*>.getAnnotatedFields(
    annotation: KClass<out Annotation>,
    checkSuperclass: Boolean = true
): List<Field> = ReflectionUtils.getAnnotatedFields(this, annotation.java, checkSuperclass)
