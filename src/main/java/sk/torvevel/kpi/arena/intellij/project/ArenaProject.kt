/*
 * Ties an opened project to an arena round and tracks how its time runs out. A new round's project
 * is created through open(), which makes a fresh temp folder and runs the open coroutine; the
 * registrar callback then calls register() once the project opens. A reopened project instead goes
 * through load(), which restores the round from stored ids and the server. Both paths end in
 * start(), which marks the service started, sets the state and subscribes to state changes. The
 * stored state is what activate(), initFinishingPeriod() and finish() act on, and dispose()
 * cancels the tracking job and timer.
 */
package sk.torvevel.kpi.arena.intellij.project

import com.github.kittinunf.result.getOrElse
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.projectImport.ProjectOpenedCallback
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.Date
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.apache.commons.lang.RandomStringUtils
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.extensions.openapi.createTopic
import sk.torvevel.kpi.arena.intellij.extensions.openapi.runWithProgress
import sk.torvevel.kpi.arena.intellij.login.ArenaSession
import sk.torvevel.kpi.arena.intellij.spartan.ProblemSet
import sk.torvevel.kpi.arena.intellij.spartan.Round
import sk.torvevel.kpi.arena.intellij.spartan.SpartanService
import sk.torvevel.kpi.arena.intellij.spartan.UserRound
import sk.torvevel.kpi.arena.intellij.submission.LastSubmissionNotification
import sk.torvevel.kpi.arena.intellij.submission.Submission
import sk.torvevel.kpi.arena.intellij.ui.tool.window.SpartanToolWindowFactory

/**
 * getServiceIfCreated never creates the service, so this is null both before the service exists
 * and while it exists but has not started.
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
  // Candidates look like "arena-" plus six hex characters, such as "arena-3f9a0c". The first name
  // with no existing child in the temp directory wins, and after ten taken names the call gives
  // up.
  val projectDirName = generateSequence { TEMP_DIR_NAME_PREFIX + RandomStringUtils.random(TEMP_DIR_ID_LENGTH, HEX_CHARS) }
    .take(10) // no more than 10 tries
    .firstOrNull { tempDirectory.findChild(it) == null }
    ?: throw RuntimeException("Project directory cannot be created")
  // Creating a child in the virtual file system needs a write action. The round is passed as the
  // requestor.
  return runWriteAction { tempDirectory.createChildDirectory(round, projectDirName) }
}

/**
 * The callback runs when the freshly opened project is ready, so the service is created and
 * registered in that project rather than the calling one.
 */
internal fun getArenaProjectRegistrar(problemSet: ProblemSet, round: Round, userRound: UserRound) =
  ProjectOpenedCallback { project, _ ->
    project.getService(ArenaProject::class.java)
      .register(problemSet, round, userRound)
  }

private const val TEMP_DIR_ID_LENGTH = 6
private const val TEMP_DIR_NAME_PREFIX = "arena-"
private val HEX_CHARS = (('0'..'9') + ('a'..'f')).toCharArray()

/**
 * The project service that holds the round an opened project belongs to, and plays out its time.
 */
class ArenaProject(val ijProject: Project) : Disposable {
  enum class State { INACTIVE, ACTIVE, FINISHING, FINISHED }

  var state: State by StateObserver(State.INACTIVE, this)

  lateinit var problemSet: ProblemSet
  lateinit var round: Round
  lateinit var userRound: UserRound
  val submissions = mutableListOf<Submission>()

  private var started = false
  private var trackingJob: Job? = null
  private var timer: ScheduledFuture<*>? = null

  /**
   * The user's time ends at their start plus the round's duration, but never after the round closes.
   */
  val endTime: Date?
    get() = if (!started) null
    else Date(minOf(userRound.startedAt.time + round.duration.toMillis(), round.activeUntil.time))

  fun isArenaProject() = started

  fun register(problemSet: ProblemSet, round: Round, userRound: UserRound) {
    this.problemSet = problemSet
    this.round = round
    this.userRound = userRound
    // The two ids are persisted so a later reopening can pass validate() and restore the round in
    // load().
    PropertiesComponent.getInstance(ijProject).saveFields(ArenaProjectProperties(problemSet.id, round.id))
    start()
  }

  /**
   * A project that was just registered is already started, so only a reopened one loads.
   */
  fun load() {
    if (started) return
    BackgroundScopeProvider().launch {
      try {
        // If the session cannot be restored, nothing happens and the project stays unstarted.
        if (!service<ArenaSession>().load()) return@launch
        val properties = ArenaProjectProperties()
        PropertiesComponent.getInstance(ijProject).loadFields(properties)
        // A missing id or a failed Result throws here. The catch below only logs it, so the
        // project simply stays unstarted.
        round = SpartanService.getRound(properties.roundId!!).get()
        problemSet = SpartanService.getProblemSet(properties.problemSetId!!).get()
        // A joined round gives its user round back without the password.
        userRound = SpartanService.joinRound(round).get()
        // A failed submissions request falls back to an empty list instead of aborting the load.
        userRound.submissions = SpartanService.getUserRoundSubmissions(userRound).getOrElse { emptyList() }
        start()
      } catch (e: Exception) {
        logger<ArenaProject>().warn(e)
      }
    }
  }

  private fun start() {
    // Server submissions go in first, and addSubmissionResult appends newer ones after them.
    submissions += userRound.submissions.orEmpty()
    started = true
    ArenaProjectClosingListener.activate()
    service<ArenaSession>().autoLogoutOnForbiddenResponse()
    // The connection is bound to this Disposable, so it ends on dispose. Each state change posts
    // the tool-window setup to the UI thread.
    ijProject.messageBus.connect(this).subscribe(stateChangeTopic, object : StateChangeListener {
      override fun stateChanged(state: State) =
        ApplicationManager.getApplication().invokeLater(SetupToolWindowsRunnable(this@ArenaProject), ModalityState.defaultModalityState())
    })
    // started was set above, so endTime is non-null here. A current time equal to endTime already
    // counts as over.
    val isOver = userRound.finishedAt != null || !Date().before(endTime)
    state = if (isOver) State.FINISHED else State.ACTIVE
  }

  fun activate() {
    trackingJob = SpartanService.startTrackingRoundAsync(this, round)
    // endTime!! requires start() to have run first. If the end has already passed, the delay is
    // negative and the executor runs the task at once.
    val delay = endTime!!.time - System.currentTimeMillis()
    timer = AppExecutorUtil.getAppScheduledExecutorService().schedule({ state = State.FINISHING }, delay, TimeUnit.MILLISECONDS)
  }

  fun initFinishingPeriod() {
    LastSubmissionNotification(ijProject).notify(ijProject)
  }

  // cancel(false) leaves an already running timer task uninterrupted.
  fun finish() {
    trackingJob?.cancel()
    timer?.cancel(false)
  }

  fun setupToolWindows() {
    ToolWindowManager.getInstance(ijProject).getToolWindow(SpartanToolWindowFactory.TOOL_WINDOW_ID)?.setAvailable(true)
  }

  fun addSubmissionResult(submission: Submission) {
    submissions += submission
    ijProject.messageBus.syncPublisher(submissionReceivedTopic).resultReceived(submission)
  }

  override fun dispose() = finish()

  companion object {
    val stateChangeTopic = createTopic<StateChangeListener>()
    val submissionReceivedTopic = createTopic<SubmissionResultListener>()

    /**
     * Downloads the round's project into a new folder and opens it in a new frame.
     */
    fun open(round: Round, userRound: UserRound): Job {
      // The directory is created before the progress task, so a failure here throws from open()
      // without starting any task.
      val projectDirectory = prepareProjectDirectory(round)
      return runWithProgress(arenaMessage("arena.project.open.title"), canBeCancelled = true, isModal = false) { _, indicator ->
        OpenProjectCoroutine(userRound, round, projectDirectory)(BackgroundScopeProvider(), indicator)
      }
    }
  }
}
