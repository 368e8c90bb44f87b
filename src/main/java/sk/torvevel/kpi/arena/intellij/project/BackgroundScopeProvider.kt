/*
 * Supplies a fresh coroutine scope backed by pooled threads each time it is invoked.
 */
package sk.torvevel.kpi.arena.intellij.project

import kotlinx.coroutines.CoroutineScope

import sk.torvevel.kpi.arena.intellij.extensions.openapi.pooledThreadContext

internal object BackgroundScopeProvider : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = CoroutineScope(
        context = pooledThreadContext,
    )
}
