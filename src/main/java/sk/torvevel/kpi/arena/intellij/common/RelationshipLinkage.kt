package sk.torvevel.kpi.arena.intellij.common

/**
 * Marks a [ResourceLinkage] field that ArenaResourceConverter fills from the named relationship.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class RelationshipLinkage(val value: String)
