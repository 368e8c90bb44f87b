package sk.torvevel.kpi.arena.intellij.project

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.projectImport.ProjectOpenedCallback
import org.apache.commons.lang.RandomStringUtils
import sk.torvevel.kpi.arena.intellij.spartan.ProblemSet
import sk.torvevel.kpi.arena.intellij.spartan.Round
import sk.torvevel.kpi.arena.intellij.spartan.UserRound

/**
 * getServiceIfCreated never instantiates the service, so this is null until something has created
 * it and it reports an arena project.
 */
val Project.arenaProject: ArenaProject?
  get() = getServiceIfCreated(ArenaProject::class.java)?.takeIf { it.isArenaProject() }

val Project.isArenaProject: Boolean
  get() = getServiceIfCreated(ArenaProject::class.java)?.isArenaProject() ?: false

val Project.isActiveArenaProject: Boolean
  get() = arenaProject?.state == ArenaProject.State.ACTIVE

internal fun prepareProjectDirectory(round: Round): VirtualFile {
  val tempDirectory = LocalFileSystem.getInstance()
    .findFileByPath(FileUtilRt.getTempDirectory())
    ?.takeIf { it.isDirectory && it.isWritable }
    ?: throw IllegalStateException("Temp directory could not be accessed")
  // Candidate names look like "arena-3f9a0c" (6 hex chars). Up to 10 random names are tried and
  // the first not already in the temp directory wins.
  val projectDirName = generateSequence { TEMP_DIR_NAME_PREFIX + RandomStringUtils.random(TEMP_DIR_ID_LENGTH, HEX_CHARS) }
    .take(10) // no more than 10 tries
    .firstOrNull { tempDirectory.findChild(it) == null }
    ?: throw RuntimeException("Project directory cannot be created")
  // VFS changes must run inside a write action; round is passed as the requestor.
  return runWriteAction { tempDirectory.createChildDirectory(round, projectDirName) }
}

internal fun getArenaProjectRegistrar(problemSet: ProblemSet, round: Round, userRound: UserRound) =
  ProjectOpenedCallback { project, _ ->
    project.getService(ArenaProject::class.java)
      .register(problemSet, round, userRound)
  }

private const val TEMP_DIR_ID_LENGTH = 6
private const val TEMP_DIR_NAME_PREFIX = "arena-"
private val HEX_CHARS = (('0'..'9') + ('a'..'f')).toCharArray()
