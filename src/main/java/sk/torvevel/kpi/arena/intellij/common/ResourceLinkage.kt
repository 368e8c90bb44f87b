package sk.torvevel.kpi.arena.intellij.common

import sk.torvevel.kpi.arena.intellij.extensions.div

/**
 * Resource linkage retrieved from server
 *
 * @property id resource id
 * @property type resource type
 */
data class ResourceLinkage(val id: String, val type: String) {
    /**
     * Joins basePath, type and id in that order with the div extension.
     */
    fun getUrl(basePath: String) = basePath / type / id
}
