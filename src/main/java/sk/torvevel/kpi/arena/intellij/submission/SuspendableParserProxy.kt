/*
 * Lets a coroutine await Jackson's blocking nextToken, and closes the parser and its stream if the
 * awaiting coroutine is cancelled mid-read.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.io.InputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import sk.torvevel.kpi.arena.intellij.extensions.openapi.pooledThreadContext

class SuspendableParserProxy(val parser: JsonParser, private val inputStream: InputStream) : AutoCloseable {

    val currentToken get() = parser.currentToken
    val currentName get() = parser.currentName
    val valueAsString get() = parser.valueAsString

    suspend fun nextToken() = coroutineScope {
        val promise = async { parser.nextToken() }
        // The watcher polls every 50 ms until the read finishes; cancelling the enclosing scope
        // cancels it too.
        val closeParserIfMainJobCancelledJob = launch(pooledThreadContext) {
            while (isActive && !promise.isCompleted) {
                delay(50)
            }
        }
        // A non-null cause means the watcher was cancelled rather than finishing normally, so the
        // parser and stream are closed; after a normal read they stay open.
        closeParserIfMainJobCancelledJob.invokeOnCompletion {
            if (it != null) {
                close()
            }
        }

        promise.await()
    }

    override fun close() {
        parser.close()
        inputStream.close()
    }
}
