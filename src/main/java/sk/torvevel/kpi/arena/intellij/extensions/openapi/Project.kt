package sk.torvevel.kpi.arena.intellij.extensions.openapi

import com.intellij.openapi.project.Project

import kotlin.reflect.jvm.jvmName

/**
 * Vykoná get service v danom projekte.
 * Zaujíma ho samotný objekt komponentu, ktorého sme si vyžiadali.
 * Hodí sa najmä pre project level komponenty.
 *
 * @param T Typ komponentu.
 *
 * @return Komponent.
 */
inline fun <reified T: Any> Project.component(): T = getService(T::class.java)
    ?: throw IllegalArgumentException(
        "project component for class '${T::class.jvmName}' not found or could not be initialized"
    )
