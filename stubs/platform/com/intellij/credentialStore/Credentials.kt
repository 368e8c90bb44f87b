// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.credentialStore

class CredentialAttributes(val serviceName: String)

class Credentials(val userName: String?, private val password: String?) {
    fun getPasswordAsString(): String? = password
}

fun generateServiceName(subsystem: String, key: String) = "$subsystem - $key"

/** A secret held as chars; if clearable, reading it as bytes with clear = true wipes it. */
class OneTimeString(private val chars: CharArray, private val clearable: Boolean = false) {
    private var cleared = false

    constructor(value: ByteArray, clearChars: Boolean = false) : this(String(value, Charsets.UTF_8).toCharArray(), clearChars)

    fun toByteArray(clear: Boolean = true): ByteArray {
        check(!cleared) { "the secret was already cleared" }
        val bytes = String(chars).toByteArray(Charsets.UTF_8)
        if (clear && clearable) {
            chars.fill('\u0000')
            cleared = true
        }
        return bytes
    }

    /** The secret as text (it goes into HTTP headers this way). */
    override fun toString(): String {
        check(!cleared) { "the secret was already cleared" }
        return String(chars)
    }
}
