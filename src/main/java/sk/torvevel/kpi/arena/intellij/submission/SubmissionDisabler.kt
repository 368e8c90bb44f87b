/*
 * Counts a cooldown down to zero on an application pool thread, one second per tick, so callers
 * can poll whether submitting is allowed again; release ends it early.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.intellij.util.concurrency.AppExecutorUtil
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class SubmissionDisabler(val duration: Duration) {
    var secondsLeft: Double = duration.toDouble(DurationUnit.SECONDS)
        private set

    init {
        AppExecutorUtil.getAppExecutorService().submit {
            runBlocking {
                while (secondsLeft > 0) {
                    delay(1.seconds)
                    synchronized(this@SubmissionDisabler) { secondsLeft = (secondsLeft - 1).coerceAtLeast(0.0) }
                }
            }
        }
    }

    /**
     * The threshold handles fractional durations: 2.5 seconds drops to 1.5, then 0.5, then clamps
     * to 0.0.
     */
    fun isReleased() = secondsLeft < 0.1

    @Synchronized
    fun release() {
        secondsLeft = 0.0
    }
}
