/*
 * Builds the Submissions tab: a single-selection list where each row shows the time, the score
 * against the maximum and the percentage. Past submissions are loaded once at construction from
 * ArenaProject. Later ones arrive on the project's message bus and are put at the top and selected
 * while the selection listener is muted. Choosing a row by hand starts a coroutine on a pooled
 * thread that passes that submission's result, as a flow, to SubmissionService for its test
 * console. lastIndex is shared by both paths, so the next selection event can tell which row is
 * newly chosen.
 */
package sk.torvevel.kpi.arena.intellij.ui.tool.window

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.panel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.launch
import org.apache.commons.lang.StringUtils
import sk.torvevel.kpi.arena.intellij.extensions.openapi.pooledThreadContext
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.project.SubmissionResultListener
import sk.torvevel.kpi.arena.intellij.submission.Submission
import sk.torvevel.kpi.arena.intellij.submission.SubmissionService
import sk.torvevel.kpi.arena.intellij.submission.strPercentage
import java.text.SimpleDateFormat
import javax.swing.DefaultListModel
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.event.ListSelectionEvent

class ResultToolPanelProvider(contentManager: ContentManager, private val project: Project) {
    /**
     * Index 0 is the top row, and both loadResults and received results insert there.
     */
    internal val listModel = DefaultListModel<Submission>()
    private val coroScope = CoroutineScope(pooledThreadContext)
    internal val submissionService = project.service<SubmissionService>()
    /**
     * The row picked by the last handled selection, which getDifferent compares against.
     */
    internal var lastIndex = 0
    private val list: JBList<Submission>
    /**
     * False only inside withoutListListeners, so selections made by code open no console.
     */
    private var listListenersActive = true
    private val resultsContent: Content
    init {
        //Results Content Section
        list = JBList(listModel)
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.installCellRenderer { submission ->
            JPanel().apply {
                add(JBLabel(getDate(submission)))
                add(JBLabel(getScore(submission)))
                // Padded to six characters with figure spaces, which are as wide as a digit, so
                // percentages line up; "75%" gets three in front.
                add(JBLabel(StringUtils.leftPad(submission.strPercentage + "%", 6, Typography.figureSpace)))
            }
        }

        val body = panel {
            row {
                list(CCFlags.grow)
            }
        }
        list.addListSelectionListener {
            if(!listListenersActive)return@addListSelectionListener
            if (!it.valueIsAdjusting) {
                // Runs only once the selection has settled, so each click fetches its result once,
                // on a pooled thread. The row is read here, before a later click or result moves it.
                lastIndex = getDifferent(it)
                val submission = listModel[lastIndex]
                coroScope.launch {
                    submissionService.showTestConsole(
                        submission.getResult().asFlow()
                    )
                }
            }
        }
        val bus = project.messageBus.connect()
        bus.subscribe(ArenaProject.submissionReceivedTopic,object : SubmissionResultListener{
            // Inserting at 0 and selecting it fires the selection listener. It is muted here, so
            // no console is shown, and lastIndex follows the selection to 0.
            override fun resultReceived(submission: Submission) =withoutListListeners {
                    listModel.add(0, submission)
                    list.selectedIndex = 0
                    lastIndex = 0
            }
        })
        resultsContent = contentManager.factory.createContent(
            ScrollPaneFactory.createScrollPane(body),
            "Submissions",
            true
        )
        contentManager.addContent(resultsContent)
        loadResults()
    }

    /**
     * In single selection, firstIndex and lastIndex span the old and new rows. Moving from row 2
     * to 5 gives first 2 and last 5; since lastIndex is 2, this returns 5. Moving back from 5 to 2
     * returns 2.
     */
    private fun getDifferent(listSelection: ListSelectionEvent) =
        if (listSelection.firstIndex != lastIndex) listSelection.firstIndex else listSelection.lastIndex

    /**
     * Sorted oldest first, then each is inserted at 0, so the newest ends on top. Created at
     * 10:00, 10:05 and 10:07, the rows read 10:07, 10:05, 10:00.
     */
    private fun loadResults() {
        project.service<ArenaProject>()
            .submissions
            .sortedBy { it.created }
            .forEach { listModel.add(0, it) }
    }

    /**
     * Pads the score to the width of the maximum. A score of 7 out of 100 gives two figure spaces,
     * then "7 / 100".
     */
    private fun getScore (submission:Submission):String{
        val maxStr = submission.maxScore.toString()
        return "${submission.score.toString().padStart(maxStr.length,Typography.figureSpace)} / $maxStr"
    }
    private fun getDate(submission: Submission): String = SimpleDateFormat("HH:mm:ss").format(submission.created)
    /**
     * The finally block turns the listener back on even if action throws, so later clicks still
     * open the console.
     */
    private inline fun withoutListListeners(action: () -> Unit) {
        listListenersActive = false
        try {
            action()
        } finally {
            listListenersActive = true
        }
    }
}
