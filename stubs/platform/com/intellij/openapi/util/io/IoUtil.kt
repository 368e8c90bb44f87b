// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.util.io

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

class BufferExposingByteArrayOutputStream(size: Int = 32) : ByteArrayOutputStream(size) {
    /** The stream's own array; only its first size() bytes are written. */
    val internalBuffer: ByteArray get() = buf
}

object StreamUtil {
    @JvmStatic
    fun readBytes(stream: InputStream): ByteArray = stream.readAllBytes()
}

object FileUtilRt {
    @JvmStatic
    fun getTempDirectory(): String = File(System.getProperty("java.io.tmpdir")).canonicalPath
}
