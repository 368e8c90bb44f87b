/*
 * Common base for JSON:API resources, giving each one a document id and its links.
 */
package sk.torvevel.kpi.arena.intellij.common

import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Links

abstract class BaseResource {

    @Id
    lateinit var id: String

    @Links
    lateinit var links: com.github.jasminb.jsonapi.Links

}
