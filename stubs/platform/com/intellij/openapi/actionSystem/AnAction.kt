// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.Timer

class Presentation {
    var text: String? = null
    var description: String? = null
    var icon: Icon? = null
    var isVisible = true
    var isEnabled = true

    fun copy() = Presentation().also {
        it.text = text
        it.description = description
        it.icon = icon
    }
}

abstract class AnAction() {
    val templatePresentation = Presentation()

    constructor(text: String?) : this() {
        templatePresentation.text = text
    }

    constructor(icon: Icon?) : this() {
        templatePresentation.icon = icon
    }

    open fun update(e: AnActionEvent) {}

    open fun displayTextInToolbar() = false

    abstract fun actionPerformed(e: AnActionEvent)
}

/** The context an action runs in: here only its project. */
open class DataContext(val project: Project?)

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation) {
    val project: Project? get() = dataContext.project

    companion object {
        /** Updates the action's presentation in [context] and returns the event for performing it. */
        fun of(action: AnAction, context: DataContext) =
            AnActionEvent(context, action.templatePresentation.copy()).also { action.update(it) }
    }
}

abstract class ActionGroup : AnAction() {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

class DefaultActionGroup(name: String?, val isPopup: Boolean) : ActionGroup() {
    private val actions = mutableListOf<AnAction>()

    init {
        templatePresentation.text = name
    }

    constructor(vararg actions: AnAction) : this(null, false) {
        this.actions += actions
    }

    fun add(action: AnAction) {
        actions += action
    }

    override fun getChildren(e: AnActionEvent?) = actions.toTypedArray()
}

/** The actions registered in plugin.xml, each created once, and toolbars that show actions. */
class ActionManager private constructor() {
    private val registered = PluginDescriptor.actions.map { it to it.instance<AnAction>("class") }

    fun getAction(id: String) = registered.firstOrNull { it.first["id"] == id }?.second

    /** The registered actions added to the group, in order. */
    fun getGroupActions(groupId: String) = registered.filter { groupId in it.first.groups }.map { it.second }

    fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean) = ActionToolbar(group)

    companion object {
        private val manager by lazy { ActionManager() }

        @JvmStatic
        fun getInstance() = manager
    }
}

/** A row of buttons, one for each action of the group, updated twice a second in the project of its component. */
class ActionToolbar(private val group: ActionGroup) {
    var targetComponent: JComponent? = null
    val component = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply { isOpaque = false }

    init {
        group.getChildren(null).forEach { action ->
            val button = JButton(action.templatePresentation.icon)
            if (action.displayTextInToolbar() || action.templatePresentation.icon == null) button.text = action.templatePresentation.text
            button.toolTipText = action.templatePresentation.text
            button.addActionListener { action.actionPerformed(AnActionEvent.of(action, context())) }
            component.add(button)
            Timer(500) {
                // A toolbar whose frame was closed stops updating.
                if (projectOf(targetComponent ?: component)?.isDisposed == true) return@Timer (it.source as Timer).stop()
                val event = AnActionEvent.of(action, context())
                button.isVisible = event.presentation.isVisible
                button.isEnabled = event.presentation.isEnabled
            }.start()
        }
    }

    private fun context() = DataContext(projectOf(targetComponent ?: component))
}

/** The project whose frame holds [component], as the host marks its frames. */
fun projectOf(component: Component?): Project? = generateSequence(component) { it.parent }
    .filterIsInstance<JComponent>().firstNotNullOfOrNull { it.getClientProperty(Project::class.java) as Project? }
