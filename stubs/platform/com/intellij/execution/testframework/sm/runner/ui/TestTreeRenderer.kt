// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.testframework.sm.runner.ui

import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.SMTRunnerNodeDescriptor
import com.intellij.execution.testframework.sm.runner.SMTestProxy.State
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.RenderingHints
import java.awt.Graphics2D
import javax.swing.Icon
import javax.swing.JTree
import javax.swing.UIManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellRenderer

/** Renders a test node as a state dot, its name and its duration. */
open class TestTreeRenderer(val consoleProperties: TestConsoleProperties) : SimpleColoredComponent(), TreeCellRenderer {

    override fun getTreeCellRendererComponent(
        tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
    ): Component {
        clear()
        icon = null
        isOpaque = selected
        background = UIManager.getColor("Tree.selectionBackground")
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
        return this
    }

    open fun customizeCellRenderer(
        tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
    ) {
        val test = ((value as? DefaultMutableTreeNode)?.userObject as? SMTRunnerNodeDescriptor)?.element
        if (test == null) {
            append(value.toString())
            return
        }
        // The state is drawn as a plain coloured dot. The platform's renderer takes its state
        // icons from its own icon set.
        icon = StateIcon(
            when (test.state) {
                State.PASSED -> Color(0x1F, 0x8A, 0x3B)
                State.FAILED -> Color(0xC8, 0x28, 0x28)
                State.ERROR -> Color(0xE0, 0x70, 0x10)
                State.RUNNING -> Color(0x40, 0x80, 0xE0)
                State.TERMINATED -> Color.GRAY
            }
        )
        append(test.name)
        test.duration?.let { append(" $it ms", SimpleTextAttributes.GRAYED_ATTRIBUTES) }
    }

    private class StateIcon(private val color: Color) : Icon {
        override fun getIconWidth() = 12
        override fun getIconHeight() = 12

        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            (g as? Graphics2D)?.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = color
            g.fillOval(x + 1, y + 1, 10, 10)
        }
    }
}
