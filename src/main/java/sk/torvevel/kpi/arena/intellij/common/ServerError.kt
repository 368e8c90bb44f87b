package sk.torvevel.kpi.arena.intellij.common

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.HttpException
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.mapError
import java.net.SocketException

/**
 * Subclasses must stay in this package and module; text also becomes the exception message.
 */
sealed class ServerError(val text: String, cause: Throwable? = null) : Exception(text, cause)

/**
 * Extension that converts fuel error to server error
 */
fun FuelError.toArenaServerError(): ServerError = when (exception) {
    is SocketException -> ConnectionError("Server is unavailable")
    is HttpException -> when (response.statusCode) {
        400 -> BadRequestError("Bad request")
        // Only 400 and 403 get specific types; every other status, including 401, becomes
        // UnknownError.
        403 -> UnauthorizedError("Invalid credentials")
        else -> UnknownError()
    }
    else -> UnknownError()
}

/**
 * Extension that handles server errors and converts them
 * server error types: [ServerError].
 */
fun <V> Result<V, FuelError>.mapArenaServerError(): Result<V, ServerError> =
    mapError { it.toArenaServerError() }
