package sk.torvevel.kpi.arena.intellij.submission.execution

import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.SMTRunnerNodeDescriptor
import com.intellij.execution.testframework.sm.runner.ui.TestTreeRenderer
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Draws each test tree node as the standard renderer does, then appends the node's metainfo in
 * grey parentheses.
 */
class ArenaTestTreeRenderer(consoleProperties: TestConsoleProperties) : TestTreeRenderer(consoleProperties) {

    override fun customizeCellRenderer(
        tree: JTree,
        value: Any?,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean
    ) {
        super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)

        // The cast assumes every tree value is a DefaultMutableTreeNode; any other value throws
        // ClassCastException.
        val userObj = (value as DefaultMutableTreeNode).userObject
        if (userObj is SMTRunnerNodeDescriptor) {
            // Null or empty metainfo adds nothing, so nodes without it render exactly as the
            // default renderer draws them.
            val metainfo = userObj.element.metainfo?.takeIf { !it.isEmpty() }
            if (metainfo != null)
                append(" ($metainfo)", SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
    }
}
