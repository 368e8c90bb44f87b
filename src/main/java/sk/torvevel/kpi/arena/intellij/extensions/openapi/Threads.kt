package sk.torvevel.kpi.arena.intellij.extensions.openapi

import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Coroutines here run on the platform's pooled threads.
 */
val pooledThreadContext: CoroutineContext = AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher()

/**
 * The first run comes after one [delay], so the returned future is assigned before [action] can read it.
 */
fun scheduleWithFixedDelay(delay: Long, unit: TimeUnit = TimeUnit.MILLISECONDS, action: () -> Unit): ScheduledFuture<*> =
    AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(action, delay, delay, unit)
