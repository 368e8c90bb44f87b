// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

/** A tree of disposables: disposing a parent disposes its children first, each only once. */
object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    fun register(parent: Disposable, child: Disposable) = synchronized(this) {
        children.getOrPut(parent) { mutableListOf() }.add(child)
        Unit
    }

    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    fun dispose(disposable: Disposable) {
        val own = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.remove(disposable).orEmpty()
        }
        own.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}
