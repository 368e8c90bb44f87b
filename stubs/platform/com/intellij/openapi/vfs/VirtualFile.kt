// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.vfs

import java.io.File
import java.io.IOException
import java.io.InputStream

/** A file of the local disk, read straight from it. */
class VirtualFile internal constructor(private val file: File) {
    val path: String get() = file.path.replace(File.separatorChar, '/')
    val name: String get() = file.name
    val isDirectory get() = file.isDirectory
    val isWritable get() = file.canWrite()
    val children: Array<VirtualFile> get() = file.listFiles().orEmpty().sortedBy { it.name }.map(::VirtualFile).toTypedArray()
    val inputStream: InputStream get() = file.inputStream()

    fun findChild(name: String) = File(file, name).takeIf { it.exists() }?.let(::VirtualFile)

    fun createChildDirectory(requestor: Any?, name: String) =
        VirtualFile(File(file, name).also { if (!it.mkdir()) throw IOException("cannot create $it") })

    fun createChildData(requestor: Any?, name: String) =
        VirtualFile(File(file, name).also { if (!it.createNewFile()) throw IOException("cannot create $it") })

    /**
     * An empty body in this stub, because files are read straight from disk; the platform's
     * refresh updates its cached view of the disk.
     */
    fun refresh(asynchronous: Boolean, recursive: Boolean) {}

    fun delete(requestor: Any?) {
        if (!file.deleteRecursively()) throw IOException("cannot delete $file")
    }

    override fun equals(other: Any?) = other is VirtualFile && other.file == file

    override fun hashCode() = file.hashCode()

    override fun toString() = path
}

class LocalFileSystem private constructor() {
    fun findFileByPath(path: String) = File(path).takeIf { it.exists() }?.let { VirtualFile(it.absoluteFile) }

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance() = instance
    }
}
