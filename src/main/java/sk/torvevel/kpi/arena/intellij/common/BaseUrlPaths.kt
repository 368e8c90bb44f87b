/*
 * Resolves the service base URLs from a bundled properties file, which an optional local file can
 * override entry by entry. Base URLs and API path segments are joined with the div extension.
 */
package sk.torvevel.kpi.arena.intellij.common

import sk.torvevel.kpi.arena.intellij.extensions.div
import java.util.Properties

object BaseUrlPaths {

    private const val PROPERTIES_FILE_NAME = "META-INF/url.properties"

    // optional overrides of the bundled URLs
    private const val LOCAL_PROPERTIES_FILE_NAME = "META-INF/url-local.properties"

    private val baseProperties = Properties().apply {
        // The bundled file must exist, because a null stream makes load throw while this object
        // initialises.
        load(this@BaseUrlPaths.javaClass.classLoader.getResourceAsStream(PROPERTIES_FILE_NAME))
    }

    /**
     * Any key missing from the local file falls back to baseProperties. If the local file is
     * absent, every lookup uses the bundled values.
     */
    private val properties = Properties(baseProperties).apply {
        this@BaseUrlPaths.javaClass.classLoader.getResourceAsStream(LOCAL_PROPERTIES_FILE_NAME)?.let { load(it) }
    }

    val arenaServices: String = properties.getProperty("arena.services")

    val arenaApi1 = arenaServices / properties.getProperty("arena.services.api1")

    val spartanApi1 = arenaServices / properties.getProperty("arena.services.spartan.api1")

    val gladiatorServer: String = properties.getProperty("arena.gladiator")

    val gladiatorApi2 = gladiatorServer / properties.getProperty("arena.gladiator.api2")

}
