// Stand-in for the IntelliJ Platform (not the real platform): the host program. It reads the plugin's
// META-INF/plugin.xml, starts the built-in server and shows plain frames: the welcome frame with the
// plugin's welcome tabs and a list of recent projects, and a frame for each open project.
package com.intellij.standin

import com.intellij.ide.RecentProjectsManager
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.impl.ProjectUtil
import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.execution.runners.RunContentHook
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBarImpl
import com.intellij.openapi.wm.ToolWindowImpl
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WelcomeTabFactory
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Paths
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import org.jetbrains.ide.BuiltInServerManager

/**
 * Runs the host: main reads the built-in server's port and then starts Host on the Swing thread.
 * Host hooks the project manager's frame callback, the run content hook and the notification
 * listeners to its frames. A notification whose project has no frame goes to the most recently
 * opened frame, or else to the welcome frame. The welcome frame reappears when the last project
 * frame closes. Frames build their buttons, menus and toolbar from the action groups named in
 * plugin.xml.
 */
fun main() {
    BuiltInServerManager.getInstance().port
    SwingUtilities.invokeLater { Host.start() }
}

object Host {
    private val welcome by lazy { WelcomeFrame() }
    private val frames = mutableMapOf<Project, ProjectFrame>()

    fun start() {
        ProjectManager.getInstance().frames = { project, opened ->
            if (opened) frames[project] = ProjectFrame(project).also { welcome.isVisible = false; it.isVisible = true }
            else frames.remove(project)?.close()
            if (frames.isEmpty()) welcome.showAgain()
        }
        RunContentHook.show = { project, name, component, rerun -> frames[project]?.showRunContent(name, component, rerun) }
        NotificationsManager.getNotificationsManager().listeners += { notification, project, shown ->
            SwingUtilities.invokeLater {
                val balloon = notification.balloon?.content
                if (balloon != null) {
                    if (shown) (project?.let { frames[it] }?.notifications ?: frames.values.lastOrNull()?.notifications ?: welcome.notifications).show(balloon)
                    else balloon.parent?.let { (it as JComponent).remove(balloon); it.revalidate(); it.repaint() }
                }
            }
        }
        welcome.isVisible = true
    }

    fun perform(action: AnAction, project: Project?) = action.actionPerformed(AnActionEvent.of(action, DataContext(project)))
}

/** A column of balloons at the bottom of a frame, newest on top. */
class NotificationArea : JPanel() {
    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    fun show(balloon: JComponent) {
        add(balloon, 0)
        // Keeps at most three balloons: a fourth is added at index 0, and the oldest one, now at
        // index 3, is dropped.
        while (componentCount > 3) remove(componentCount - 1)
        revalidate()
        repaint()
    }
}

class WelcomeFrame : JFrame("Welcome (IDE stand-in)") {
    private val disposable = object : Disposable { override fun dispose() {} }
    val notifications = NotificationArea()
    private val recent = JList<String>()

    init {
        defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
        val tabs = JTabbedPane(JTabbedPane.LEFT)
        val projects = JPanel(BorderLayout())
        val buttons = JPanel()
        buttons.add(JButton("Open Recent").apply { addActionListener { openSelected() } })
        ActionManager.getInstance().getGroupActions("WelcomeScreen.QuickStart").forEach { action ->
            buttons.add(JButton(action.templatePresentation.text).apply { addActionListener { Host.perform(action, null) } })
        }
        recent.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount == 2) openSelected()
            }
        })
        projects.add(buttons, BorderLayout.NORTH)
        projects.add(JScrollPane(recent), BorderLayout.CENTER)
        tabs.addTab("Projects", projects)
        PluginDescriptor.extensions("welcomeTabFactory").forEach {
            val tab = it.instance<WelcomeTabFactory>("implementation").createWelcomeTab(disposable)
            tabs.addTab(tab.title, tab.getAssociatedComponent())
        }
        tabs.selectedIndex = tabs.tabCount - 1
        contentPane.add(tabs, BorderLayout.CENTER)
        contentPane.add(notifications, BorderLayout.SOUTH)
        size = Dimension(800, 560)
        showAgain()
    }

    fun showAgain() {
        recent.setListData(RecentProjectsManager.getInstance().recentPaths.toTypedArray())
        isVisible = true
    }

    private fun openSelected() {
        recent.selectedValue?.let { ProjectUtil.openOrImport(Paths.get(it), OpenProjectTask()) }
    }
}

/** A project's frame: its menus and toolbar, a Run area for consoles, its tool windows, notifications and status bar. */
class ProjectFrame(private val project: Project) : JFrame("${project.name} - ${project.basePath} (IDE stand-in)") {
    val notifications = NotificationArea()
    private val runArea = JTabbedPane()
    private val toolWindows = JTabbedPane()
    private val statusBar = StatusBarImpl(project)

    init {
        // projectOf finds the project through this property, so toolbar actions in this frame get
        // the project in their context.
        rootPane.putClientProperty(Project::class.java, project)
        // Closing goes through closeAndDispose, so a vetoing listener can keep the frame open.
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                ProjectManager.getInstance().closeAndDispose(project)
            }
        })
        jMenuBar = JMenuBar().apply {
            add(menu("File", "FileOpenGroup").apply {
                add(JMenuItem("Close Project").apply { addActionListener { ProjectManager.getInstance().closeAndDispose(project) } })
            })
            add(menu("Tools", "ToolsMenu"))
        }
        val toolbar = ActionManager.getInstance().createActionToolbar("MainToolBar", DefaultActionGroup(*ActionManager.getInstance().getGroupActions("MainToolBar").toTypedArray()), true)
        val south = JPanel(BorderLayout()).apply {
            add(notifications, BorderLayout.CENTER)
            add(statusBar.component, BorderLayout.SOUTH)
        }
        contentPane.add(toolbar.component, BorderLayout.NORTH)
        contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, runArea, toolWindows).apply { resizeWeight = 0.6 }, BorderLayout.CENTER)
        contentPane.add(south, BorderLayout.SOUTH)
        val manager = ToolWindowManager.getInstance(project)
        manager.listeners += { SwingUtilities.invokeLater { showToolWindow(it) } }
        manager.toolWindowIds.forEach { id -> (manager.getToolWindow(id) as ToolWindowImpl).let { if (it.isAvailable) it.activate(null) } }
        size = Dimension(1100, 720)
    }

    private fun menu(name: String, groupId: String) = JMenu(name).apply {
        val actions = ActionManager.getInstance().getGroupActions(groupId)
        val items = actions.map { action -> JMenuItem(action.templatePresentation.text).apply { addActionListener { Host.perform(action, project) } } }
        items.forEach { add(it) }
        addMenuListener(object : MenuListener {
            override fun menuSelected(e: MenuEvent) = actions.zip(items).forEach { (action, item) ->
                val event = AnActionEvent.of(action, DataContext(project))
                item.isVisible = event.presentation.isVisible
                item.isEnabled = event.presentation.isEnabled
            }

            override fun menuDeselected(e: MenuEvent) {}

            override fun menuCanceled(e: MenuEvent) {}
        })
    }

    private fun showToolWindow(toolWindow: ToolWindowImpl) {
        val index = toolWindows.indexOfTab(toolWindow.id)
        if (toolWindow.isAvailable && index < 0) {
            if (!toolWindow.isActive) toolWindow.activate(null)
            toolWindows.addTab(toolWindow.id, toolWindow.contentManager.component)
        }
        if (toolWindow.isActive) toolWindows.selectedComponent = toolWindow.contentManager.component
    }

    fun showRunContent(name: String, component: JComponent, rerun: () -> Unit) {
        val content = JPanel(BorderLayout()).apply {
            add(JButton("Rerun").apply { addActionListener { rerun() } }, BorderLayout.NORTH)
            add(component, BorderLayout.CENTER)
        }
        runArea.addTab(name, content)
        runArea.selectedComponent = content
    }

    fun close() {
        Disposer.dispose(statusBar)
        dispose()
    }
}
