/*
 * Shows a sticky notification after an arena project expires, counting down fifteen seconds before
 * one last submission is sent automatically. A background task ticks each second and rewrites the
 * balloon text until the time runs out, which triggers the submission, or until the user picks an
 * action. Both actions set state to DECIDED, and the next tick then cancels the task. The
 * submission itself is posted to the UI thread and skipped if the project has been disposed.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.intellij.notification.Notification
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationType
import com.intellij.notification.NotificationsConfiguration
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.ui.BalloonImpl
import com.intellij.util.ui.UIUtil
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.JEditorPane
import sk.torvevel.kpi.arena.intellij.extensions.openapi.scheduleWithFixedDelay
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.project.arenaProject

class LastSubmissionNotification(private val project: Project) :
    Notification(
        LAST_SUBMISSION_MESSAGE_GROUP,
        null,
        NotificationType.INFORMATION
    ) {

    companion object {
        private const val LAST_SUBMISSION_MESSAGE_GROUP = "ArenaProject-lastSubmission"
        private const val LAST_SUBMISSION_DELAY = 15L
    }

    enum class State {
        AUTO,
        DECIDED;
    }

    private var state = State.AUTO

    /**
     * Fixed at construction: a notification created at time t submits on the first tick after t
     * plus 15 seconds.
     */
    private val autoSubmitTime = Instant.now().plusSeconds(LAST_SUBMISSION_DELAY)

    private val autoSubmitCountdown: Duration
        get() = Duration.ofMillis(autoSubmitTime.toEpochMilli() - Instant.now().toEpochMilli())

    /**
     * Duration.seconds truncates, so 14.7 seconds remaining shows as 14s.
     */
    private val message: String
        get() = "One last submission will be automatically submitted in <b>${autoSubmitCountdown.seconds}s</b>"

    /**
     * Declared after state and autoSubmitTime because the ticking task reads both; it starts as
     * soon as the notification is constructed.
     */
    private val updater: ScheduledFuture<*> = startUpdater()

    init {
        NotificationsConfiguration.getNotificationsConfiguration()
            .register(LAST_SUBMISSION_MESSAGE_GROUP, NotificationDisplayType.STICKY_BALLOON, false)

        val problemName = project.arenaProject?.problemSet?.title
        setTitle("Arena project <i>$problemName</i> just expired")
        setContent(message)

        addAction(object : AnAction("Submit Now"), DumbAware {
            override fun actionPerformed(event: AnActionEvent) {
                // DECIDED makes the next tick cancel the updater instead of submitting
                // automatically.
                state = State.DECIDED
                expire()
                doSubmit()
            }
        })

        addAction(object : AnAction("Cancel Automatic Submit"), DumbAware {
            override fun actionPerformed(event: AnActionEvent) {
                state = State.DECIDED
                // Cancelling also marks the arena project FINISHED, if the project has one.
                project.arenaProject?.let { it.state = ArenaProject.State.FINISHED }
                expire()
            }
        })

        setImportant(true)
    }

    // Ticks every second: refreshes the countdown text, or submits once the time runs out
    private fun startUpdater() =
        scheduleWithFixedDelay(1, unit = TimeUnit.SECONDS) {
            if (state == State.DECIDED) {
                updater.cancel(false)
                expire()
            } else if (autoSubmitTime.isBefore(Instant.now())) {
                updater.cancel(false)
                expire()
                doSubmit()
            } else {
                (balloon as? BalloonImpl)?.let {
                    UIUtil.uiTraverser(it.content)
                        .filterIsInstance<JEditorPane>()
                        .firstOrNull()
                        ?.text = message
                }
            }
        }

    private fun doSubmit() {
        // Runs later on the UI thread under the default modality state; both the ticking task and
        // the Submit Now action reach the submission through here.
        ApplicationManager.getApplication().invokeLater(
            {
                if (!project.isDisposed) {
                    project.service<SubmissionService>().submit(true)
                }
            },
            ModalityState.defaultModalityState()
        )
    }
}
