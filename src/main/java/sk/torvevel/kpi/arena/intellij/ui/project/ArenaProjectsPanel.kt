/*
 * Shows one of three cards (loading, login or the round list) depending on the session state, and
 * lets the user pick a round to open as a project. On construction, a pooled task checks the
 * session: an invalid session leads to the login card, while a valid one is loaded and then passed
 * to showProjects. Login success, session events and every Reload link also lead to showProjects.
 * That method fetches rounds, rebuilds projectsPanel and switches to the projects card. A click or
 * Enter on a round runs joinRound, and a confirmed dialog opens the project and disposes this
 * panel.
 */
package sk.torvevel.kpi.arena.intellij.ui.project

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.ui.ClickListener
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.concurrent.Future
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JToolBar
import javax.swing.KeyStroke
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import sk.torvevel.kpi.arena.intellij.common.ServerError
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.login.ArenaSession
import sk.torvevel.kpi.arena.intellij.login.User
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.spartan.Round
import sk.torvevel.kpi.arena.intellij.spartan.SpartanService

class ArenaProjectsPanel(private val parentDisposable: Disposable) : JPanel(), Disposable {

    /**
     * Holds the "loading", "projects" and "login" cards; every cardLayout.show call must use one
     * of these names.
     */
    private val cardLayout = CardLayout()

    private val loadingPanel = LoadingPanel(arenaMessage("arena.session.loading"))
    /**
     * Its contents are replaced on each successful load, and it only ever scrolls vertically
     * inside projectsScrollPane.
     */
    private val projectsPanel = JPanel().apply {
        layout = BorderLayout()
        border = JBUI.Borders.empty(12)
        isOpaque = false
        background = WelcomeScreenUIManager.getProjectsBackground()
    }
    private val projectsScrollPane = JBScrollPane(
        projectsPanel,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
    ).apply {
        border = JBUI.Borders.empty()
    }
    private val loginPanel = LoginPanel {
        showProjects()
    }

    /**
     * Lazy, so the service is first looked up when the updater task runs rather than during
     * construction.
     */
    private val arenaSession by lazy {
        service<ArenaSession>()
    }

    /**
     * ModalityState.any() lets coroutine work dispatched here run even while a modal dialog is
     * open, unlike the invokeLater calls below, which use the default modality.
     */
    private val uiCoroutineDispatchingContext = AppUIExecutor.onUiThread(ModalityState.any()).coroutineDispatchingContext()

    /**
     * Reassigned by every showProjects call, so it only ever refers to the most recent load.
     */
    private var projectsTask: Future<*>? = null

    init {
        layout = cardLayout
        isFocusable = false
        isOpaque = true
        background = WelcomeScreenUIManager.getProjectsBackground()
        // These names are the keys later passed to cardLayout.show; the plain add calls then put
        // the components into the container.
        layout.addLayoutComponent("loading", loadingPanel)
        layout.addLayoutComponent("projects", projectsScrollPane)
        layout.addLayoutComponent("login", loginPanel)
        add(loadingPanel)
        add(projectsScrollPane)
        add(loginPanel)

        val updaterTask = AppExecutorUtil.getAppExecutorService().submit {
            runBlocking(uiCoroutineDispatchingContext) {
                // An invalid session skips load entirely, so the round fetch only starts for a
                // session that passed this check and was loaded.
                if (!arenaSession.isValid()) {
                    showLogin()
                    return@runBlocking
                }

                arenaSession.load()
                showProjects()
            }
        }

        // Repaint once a second until the parent is disposed
        val repainterTask = AppExecutorUtil.getAppExecutorService().submit {
            runBlocking(uiCoroutineDispatchingContext) {
                // The loop checks the parent once per second, so it stops within about a second of
                // the parent being disposed, even without the cancel below.
                while (!Disposer.isDisposed(parentDisposable)) {
                    delay(1000)
                    repaint()
                }
            }
        }

        // The background tasks, and the latest projects load, are interrupted when the parent goes
        // away, not when this panel is disposed.
        Disposer.register(parentDisposable) {
            updaterTask.cancel(true)
            repainterTask.cancel(true)
            projectsTask?.cancel(true)
        }

        // The connection lives as long as parentDisposable; session start and end events switch
        // between the projects and login cards.
        ApplicationManager.getApplication().messageBus.connect(parentDisposable)
            .subscribe(ArenaSession.TOPIC, object : ArenaSession.Listener {
                override fun sessionStarted(session: ArenaSession) {
                    showProjects()
                }

                override fun sessionEnded(session: ArenaSession) {
                    showLogin()
                }
            })

        revalidate()
        repaint()
    }

    /**
     * Clears any Reload link left by a failed load. Because the work is queued with the default
     * modality, the loading card may not appear while a modal dialog is open.
     */
    private fun showLoading(label: String) {
        ApplicationManager.getApplication().invokeLater({
            loadingPanel.description = label
            loadingPanel.action = null
            cardLayout.show(this, "loading")
            revalidate()
            repaint()
        }, ModalityState.defaultModalityState())
    }

    private fun showLogin() {
        ApplicationManager.getApplication().invokeLater({
            cardLayout.show(this, "login")
            revalidate()
            repaint()
        }, ModalityState.defaultModalityState())
    }

    private fun showProjects() {
        projectsTask = AppExecutorUtil.getAppExecutorService().submit {
            runBlocking(uiCoroutineDispatchingContext) {
                showLoading(arenaMessage("arena.project.loading"))
                val rounds: List<Round>
                val user: User?
                try {
                    // Rounds present in both lists keep their first copy, the active one. sortedBy
                    // is stable, so the final order is by activeUntil with ties kept in activeFrom
                    // order. For example, A(from 2, until 5), B(from 1, until 5) and C(from 0,
                    // until 3) end up as C, B, A.
                    rounds = (SpartanService.getActiveRounds().get() + SpartanService.getOngoingRounds().get())
                        .distinctBy { it.id }.sortedBy { it.activeFrom }.sortedBy { it.activeUntil }
                    user = arenaSession.getUser()
                } catch (e: ServerError) {
                    loadingPanel.action = ActionLink("Reload") { showProjects() }
                    return@runBlocking
                }

                projectsPanel.apply {
                    // Clearing first keeps repeated reloads from stacking several lists and
                    // footers in the same panel.
                    removeAll()

                    add(createProjectsList(rounds), BorderLayout.CENTER)

                    add(NonOpaquePanel().apply {
                        layout = BorderLayout(0, 0)
                        border = JBUI.Borders.empty(10, 0, 0, 0)

                        add(NonOpaquePanel().apply {
                            border = JBUI.Borders.empty()
                            layout = FlowLayout(FlowLayout.LEFT, 5, 5)

                            add(ActionLink(arenaMessage("arena.project.dialog.reload")) {
                                showProjects()
                            }.apply {
                                icon = AllIcons.Actions.Refresh
                            })
                        }, BorderLayout.WEST)

                        add(NonOpaquePanel().apply {
                            border = JBUI.Borders.empty()
                            layout = FlowLayout(FlowLayout.LEFT, 5, 5)

                            // Falls back to the session's userName when getUser returns null.
                            add(JBLabel(user?.fullName ?: arenaSession.userName.toString()).apply {
                                icon = AllIcons.General.User
                            })

                            add(JToolBar.Separator())

                            add(ActionLink(arenaMessage("arena.session.logout")) {
                                arenaSession.logoutCompletely()
                            })
                        }, BorderLayout.EAST)
                    }, BorderLayout.PAGE_END)
                }

                cardLayout.show(this@ArenaProjectsPanel, "projects")
                revalidate()
                repaint()
            }
        }
    }

    private fun createProjectsList(rounds: List<Round>): JComponent {
        val list = JBList<Round>(rounds).apply {
            emptyText.apply {
                text = arenaMessage("arena.project.dialog.empty")
                appendSecondaryText(
                    arenaMessage("arena.project.dialog.reload"), SimpleTextAttributes.LINK_ATTRIBUTES
                ) {
                    showProjects()
                }
            }
            cellRenderer = ArenaProjectRenderer()
            isOpaque = false
            // Preselects the first round so Enter works right away; on an empty list JList ignores
            // the out-of-range index and nothing is selected.
            selectedIndex = 0
        }

        object : ClickListener() {

            /**
             * Any click count joins, but only when the click lands inside the selected cell's
             * bounds, so clicks in the blank area below the rows do nothing. Returning true marks
             * every click as handled.
             */
            override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
                if (list.selectedIndex >= 0) {
                    val bounds = list.getCellBounds(list.selectedIndex, list.selectedIndex)
                    if (bounds.contains(event.point)) {
                        list.selectedValue?.let {
                            joinRound(it)
                        }
                    }
                }
                return true
            }
        }.installOn(list)

        list.registerKeyboardAction(
            {
                // With several rows selected, only the first non-null one is joined.
                list.selectedValuesList
                    ?.filterNotNull()
                    ?.firstOrNull()
                    ?.let {
                        joinRound(it)
                    }

            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        )

        return list
    }

    private fun joinRound(round: Round) {
        // The dialog is modal; afterwards userRound tells whether a round was chosen.
        val dialog = OpenArenaProjectDialog(round)
        dialog.showAndGet()

        val userRound = dialog.userRound
        // When the dialog leaves userRound null, the list stays open unchanged.
        if (userRound != null) {
            ArenaProject.open(round, userRound)
            Disposer.dispose(this)
        }
    }

    /**
     * Has nothing of its own to release; joinRound disposes this panel once a project is opened.
     */
    override fun dispose() {
    }
}
