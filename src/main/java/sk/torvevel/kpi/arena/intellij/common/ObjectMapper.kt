/*
 * Builds one shared Jackson mapper that skips JSON properties the target class lacks instead of
 * failing, and reads and writes property names in kebab-case.
 */
package sk.torvevel.kpi.arena.intellij.common

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Single instance of jackson object mapper for whole project
 */
val objectMapper: ObjectMapper = jacksonObjectMapper()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .apply {
        // For example, a Kotlin property courseName maps to the JSON key course-name.
        propertyNamingStrategy = PropertyNamingStrategy.KEBAB_CASE
    }
