/*
 * Builds the Assignment tab from the project's ArenaProject service. The round title sits on top,
 * the problem description sits in the middle as scrollable HTML, and the bottom holds a time-left
 * label beside a toolbar with the Submit action. A pooled timer refreshes the label once a second,
 * and so does every state change the project publishes. Both paths go through updateLater, so the
 * Swing label is only touched on the UI thread. The timer and the bus subscription both end when
 * the passed disposable is disposed.
 */
package sk.torvevel.kpi.arena.intellij.ui.tool.window

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.htmlComponent
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.swing.JLabel
import javax.swing.JPanel
import sk.torvevel.kpi.arena.intellij.extensions.openapi.scheduleWithFixedDelay
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.project.StateChangeListener
import sk.torvevel.kpi.arena.intellij.submission.SubmitAction
import sk.torvevel.kpi.arena.intellij.ui.Icons

/**
 * The Assignment tab: the round, its problem's description, the time left and the Submit button.
 */
class SpartanRoundPanel(project: Project, disposable: Disposable) : JPanel(BorderLayout()) {

    private val arenaProject = project.service<ArenaProject>()

    private val timeLeft = JLabel(Icons.hourglassIcon)

    init {
        border = JBUI.Borders.empty(8)
        add(JBLabel(arenaProject.round.title).apply { font = font.deriveFont(Font.BOLD) }, BorderLayout.NORTH)
        add(JBScrollPane(htmlComponent(arenaProject.problemSet.description) {}), BorderLayout.CENTER)
        val toolbar = ActionManager.getInstance()
            .createActionToolbar("ArenaAssignment", DefaultActionGroup(SubmitAction(displayTextInToolbar = true)), true)
        // Makes this panel the component whose data context the toolbar's actions are updated
        // against.
        toolbar.targetComponent = this
        add(NonOpaquePanel().apply {
            layout = FlowLayout(FlowLayout.LEFT)
            add(timeLeft)
            add(toolbar.component)
        }, BorderLayout.SOUTH)
        // Fills the label right away, because the timer's first run comes only after one second.
        updateTimeLeft()

        val updater = scheduleWithFixedDelay(1, unit = TimeUnit.SECONDS) { updateLater() }
        // cancel(false) stops further runs without interrupting a run already in progress.
        Disposer.register(disposable) { updater.cancel(false) }
        project.messageBus.connect(disposable).subscribe(ArenaProject.stateChangeTopic, object : StateChangeListener {
            override fun stateChanged(state: ArenaProject.State) = updateLater()
        })
    }

    /**
     * Timer and message-bus callbacks may arrive off the UI thread, so the label update is queued
     * onto it.
     */
    private fun updateLater() =
        ApplicationManager.getApplication().invokeLater({ updateTimeLeft() }, ModalityState.defaultModalityState())

    private fun updateTimeLeft() {
        val endTime = arenaProject.endTime
        // Any state other than ACTIVE, or a missing end time, shows the over text. Otherwise the
        // remaining milliseconds are clamped at zero and split into hours, minutes and seconds;
        // for example, 3_725_000 ms gives "Time left: 1:02:05". Hours are not wrapped, so 26 hours
        // show as 26.
        timeLeft.text = if (arenaProject.state != ArenaProject.State.ACTIVE || endTime == null) "Time is over"
        else Duration.ofMillis(maxOf(0, endTime.time - System.currentTimeMillis())).run {
            "Time left: %d:%02d:%02d".format(toHours(), toMinutesPart(), toSecondsPart())
        }
    }
}
