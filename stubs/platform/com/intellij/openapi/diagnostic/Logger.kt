// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.diagnostic

/** Writes to stderr. */
class Logger private constructor(private val name: String) {
    fun info(message: String) = log("INFO", message, null)

    fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)

    fun warn(t: Throwable) = log("WARN", t.message, t)

    fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)

    fun error(t: Throwable) = log("ERROR", t.message, t)

    private fun log(level: String, message: String?, t: Throwable?) {
        System.err.println("$level - $name - ${message.orEmpty()}")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic
        fun getInstance(name: String) = Logger(name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java.name)
