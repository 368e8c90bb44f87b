/*
 * Moves files between IntelliJ's virtual file system and ZIP archives. unzipFile streams each
 * entry of an archive into a folder. zipProject writes the guessed project directory into a new
 * temporary archive and returns it, or returns null when no directory is found. zipProject creates
 * the temp file under a write action, zips after that, and recurses through zipFile to name
 * entries by relative path.
 */
package sk.torvevel.kpi.arena.intellij.common

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtil
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipService {
    fun unzipFile(
        stream: InputStream,
        folder: VirtualFile
    ) {
        val buffer = ByteArray(1024)
        val zis = ZipInputStream(stream)
        // The canonical form resolves symlinks and '..', so the containment check compares real
        // locations.
        val targetDir = File(folder.path).canonicalFile
        var ze = zis.nextEntry
        while (ze != null) {
            val fileName = ze.name
            val newFile = File(folder.path + File.separator + fileName)
            // The appended separator stops a sibling such as target-other from matching target,
            // and a name like ../x fails the check.
            if (!newFile.canonicalPath.startsWith(targetDir.path + File.separator)) {
                // entries that would land outside the target folder are skipped
            } else if (ze.isDirectory) newFile.mkdirs()
            else {
                // Parent folders are created because a file entry may come before its directory
                // entry, or have no such entry.
                if (!newFile.parentFile.exists()) newFile.parentFile.mkdirs()
                FileOutputStream(newFile).use { fos ->
                    var len = zis.read(buffer)
                    while (len > 0) {
                        fos.write(buffer, 0, len)
                        len = zis.read(buffer)
                    }
                }
            }
            ze = zis.nextEntry
        }
        zis.closeEntry()
        zis.close()
    }

    fun zipProject(project: Project): File? {
        val fileSystem = LocalFileSystem.getInstance()
        val tempDirectory = fileSystem.findFileByPath(FileUtilRt.getTempDirectory())
            ?: throw RuntimeException("Temp directory could not be accessed")
        val baseDir = ProjectUtil.guessProjectDir(project) ?: return null
        lateinit var fileName: String
        // The write action runs on the event thread and is awaited, so fileName is set before
        // zipping.
        ApplicationManager.getApplication().invokeAndWait {
            runWriteAction {
                val path = tempDirectory.createChildData(this, "${UUID.randomUUID()}.zip").path
                fileName = path.getSystemDependentPath()
                // A synchronous recursive refresh makes the children read below match the disk.
                baseDir.refresh(false, true)
            }
        }
        FileOutputStream(fileName).use {
            ZipOutputStream(it).use { zos ->
                baseDir.children?.forEach {
                    zipFile(it, it.name, zos)
                }
            }
        }
        return File(fileName)
    }

    private fun zipFile(
        virtualFile: VirtualFile,
        fileName: String,
        zos: ZipOutputStream
    ) {
        if (virtualFile.isDirectory) {
            // An empty directory gets its own entry ending in '/', so it survives in the archive.
            virtualFile.children.takeUnless { it.isEmpty() }
                ?.forEach { zipFile(it, "$fileName/${it.name}", zos) }
                ?: zos.putNextEntry(ZipEntry("$fileName/"))
        } else {
            val bufferSize = 1024
            try {
                zos.putNextEntry(ZipEntry(fileName))
                virtualFile.inputStream.use { it.copyTo(zos, bufferSize) }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun String.getSystemDependentPath(): String {
        return PathUtil.toSystemDependentName(this)
    }
}
