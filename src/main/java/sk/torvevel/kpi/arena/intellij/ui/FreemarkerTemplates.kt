/*
 * Renders classpath templates under /templates into strings through one lazily built FreeMarker
 * configuration shared by every call. Any exception while loading or processing the template is
 * logged as a warning and becomes an empty string.
 */
package sk.torvevel.kpi.arena.intellij.ui

import com.intellij.openapi.diagnostic.Logger
import freemarker.template.Configuration
import freemarker.template.Template
import java.io.ByteArrayOutputStream
import java.io.PrintWriter

object FreemarkerTemplates {

    private val logger: Logger get() = Logger.getInstance(javaClass.name)

    private val configuration : Configuration by lazy {
        Configuration(Configuration.VERSION_2_3_29).apply {
            setClassLoaderForTemplateLoading(FreemarkerTemplates::class.java.classLoader, "/templates")
            defaultEncoding = "UTF-8"
        }
    }

    fun processTemplate(name: String, context: Map<String, Any> = emptyMap()): String {
        return try {
            ByteArrayOutputStream().use {
                // The .ftl suffix is appended here, so callers pass bare names such as "welcome"
                // for welcome.ftl.
                val template: Template = configuration.getTemplate("$name.ftl")
                template.process(context, PrintWriter(it))
                it.toString()
            }
        } catch (e: Exception) {
            logger.warn(e)
            ""
        }
    }

}
