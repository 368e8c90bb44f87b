// Stand-in for the IntelliJ Platform (not the real platform): the host's reading of META-INF/plugin.xml.
package com.intellij.ide.plugins

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** The extensions and actions that the plugin registers, each as its tag and attributes. */
object PluginDescriptor {
    class Entry(val tag: String, private val attributes: Map<String, String>, val groups: List<String>) {
        operator fun get(name: String) = attributes[name]

        fun <T> instance(attribute: String): T {
            @Suppress("UNCHECKED_CAST")
            return Class.forName(attributes.getValue(attribute)).getDeclaredConstructor().newInstance() as T
        }
    }

    private val root: Element by lazy {
        val stream = javaClass.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: error("no META-INF/plugin.xml")
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).documentElement
    }

    private fun Element.children(tag: String? = null) = (0 until childNodes.length).map { childNodes.item(it) }
        .filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

    private fun Element.entry() = Entry(
        tagName,
        (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue },
        children("add-to-group").map { it.getAttribute("group-id") }
    )

    private val extensions by lazy { root.children("extensions").flatMap { it.children() }.map { it.entry() } }

    val actions by lazy { root.children("actions").flatMap { it.children("action") }.map { it.entry() } }

    /**
     * Matching is by bare tag name: the defaultExtensionNs of the enclosing extensions element is
     * ignored, whereas the platform qualifies each tag with that namespace.
     */
    fun extensions(tag: String) = extensions.filter { it.tag == tag }
}
