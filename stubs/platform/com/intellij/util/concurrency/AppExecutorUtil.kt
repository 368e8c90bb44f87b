// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object AppExecutorUtil {
    private fun daemons(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { Thread(it, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
    }

    private val pool = Executors.newCachedThreadPool(daemons("pooled"))
    /**
     * Tasks run on this single thread; the platform runs them on its pool.
     */
    private val scheduled = Executors.newScheduledThreadPool(1, daemons("scheduled"))

    @JvmStatic
    fun getAppExecutorService(): ExecutorService = pool

    @JvmStatic
    fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled
}
