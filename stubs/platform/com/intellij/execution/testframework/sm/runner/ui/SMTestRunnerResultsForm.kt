// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.testframework.sm.runner.ui

import com.intellij.execution.process.ConsoleHighlighter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.testframework.sm.runner.SMTRunnerNodeDescriptor
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.SMTestProxy.State
import com.intellij.execution.testframework.sm.runner.events.TestFailedEvent
import com.intellij.execution.testframework.sm.runner.events.TestFinishedEvent
import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.execution.testframework.sm.runner.events.TestStartedEvent
import com.intellij.execution.testframework.sm.runner.events.TestSuiteFinishedEvent
import com.intellij.execution.testframework.sm.runner.events.TestSuiteStartedEvent
import com.intellij.execution.testframework.sm.runner.events.TreeNodeEvent
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Font
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import kotlin.concurrent.thread

/**
 * The test console: a status line on top, the tree of suites and tests on the left, all printed
 * text on the right. Its processor takes events from any thread and applies them on the Swing thread.
 */
class SMTestRunnerResultsForm(val properties: TestConsoleProperties) : JPanel(BorderLayout()) {
    val root = SMTestProxy("Test Results", true, null)
    private val rootNode = DefaultMutableTreeNode(SMTRunnerNodeDescriptor(root))
    val treeModel = DefaultTreeModel(rootNode)
    private val tree = JTree(treeModel).apply { cellRenderer = TestTreeRenderer(properties) }
    val treeView: JTree? get() = tree
    val outputPane = JTextPane().apply {
        isEditable = false
        font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    }
    private val statusLabel = JLabel("Waiting for the tests to start")
    private val stopButton = JButton("Stop").apply { isEnabled = false }

    /** BorderLayout; its CENTER is a JPanel holding the status text. */
    val statusLine = JPanel(BorderLayout()).apply {
        add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(statusLabel) }, BorderLayout.CENTER)
        add(stopButton, BorderLayout.EAST)
    }

    // Swing thread only
    private val openSuites = ArrayDeque<DefaultMutableTreeNode>()
    private val byName = HashMap<String, DefaultMutableTreeNode>()
    private val byId = HashMap<String, DefaultMutableTreeNode>()
    private var current: SMTestProxy? = null
    private var passed = 0
    private var failed = 0
    private val styles = HashMap<ConsoleViewContentType, SimpleAttributeSet>()

    init {
        add(statusLine, BorderLayout.NORTH)
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tree), JScrollPane(outputPane)).apply {
            resizeWeight = 0.3
        }, BorderLayout.CENTER)
    }

    /**
     * Events change this form's tree directly here, on the Swing thread. In the platform, a
     * separate events converter builds the SMTestProxy tree and notifies the results form as a
     * listener.
     */
    val eventsProcessor: GeneralTestEventsProcessor = object : GeneralTestEventsProcessor {
        override fun onSuiteStarted(event: TestSuiteStartedEvent) = ui {
            openSuites.addLast(add(event.name, event.id, true, event.metainfo))
        }

        override fun onSuiteFinished(event: TestSuiteFinishedEvent) = ui {
            val node = openSuites.lastOrNull { proxy(it).name == event.name } ?: return@ui
            while (openSuites.removeLast() !== node) Unit
            val suite = proxy(node)
            suite.state = if (node.children().asSequence().any { proxy(it).isDefect }) State.FAILED else State.PASSED
            finished(node)
        }

        override fun onTestStarted(event: TestStartedEvent) = ui {
            current = proxy(add(event.name, event.id, false, event.metainfo))
        }

        override fun onTestFinished(event: TestFinishedEvent) = ui {
            val node = find(event) ?: return@ui
            val test = proxy(node)
            test.duration = event.duration
            if (test.state == State.RUNNING) test.state = State.PASSED
            if (test.isDefect) failed++ else passed++
            if (current === test) current = null
            finished(node)
            updateStatus(running = true)
        }

        override fun onTestFailure(event: TestFailedEvent) = ui {
            val node = find(event) ?: return@ui
            val test = proxy(node)
            test.state = if (event.isTestError) State.ERROR else State.FAILED
            treeModel.nodeChanged(node)
            val text = buildString {
                if (event.message.isNotEmpty()) append(event.message).append('\n')
                if (event.expected != null || event.actual != null) {
                    append("Expected:\n").append(event.expected.orEmpty()).append('\n')
                    append("Actual:\n").append(event.actual.orEmpty()).append('\n')
                }
            }
            print(test, text, ConsoleViewContentType.ERROR_OUTPUT)
        }

        override fun onTestOutput(event: TestOutputEvent) = ui {
            val type = if (event.isStdOut) ConsoleViewContentType.NORMAL_OUTPUT else ConsoleViewContentType.ERROR_OUTPUT
            print(find(event)?.let(::proxy) ?: current, event.text, type)
        }

        override fun onUncapturedOutput(text: String, outputType: Key<*>) = ui {
            print(current, text, ConsoleViewContentType.getConsoleViewType(outputType))
        }
    }

    internal fun testingStarted(handler: ProcessHandler) = ui {
        stopButton.addActionListener { if (handler.detachIsDefault()) handler.detachProcess() else handler.destroyProcess() }
        stopButton.isEnabled = true
        updateStatus(running = true)
        if ((properties as? SMTRunnerConsoleProperties)?.isPrintTestingStartedTime() != false) {
            val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            print(null, "Testing started at $time\n", ConsoleHighlighter.GRAY)
        }
    }

    /** Tests still running are marked terminated; exit code 0 is a normal end. */
    internal fun testingFinished(exitCode: Int) = ui {
        current = null
        rootNode.depthFirstEnumeration().asSequence().map { it as DefaultMutableTreeNode }.forEach {
            if (it !== rootNode && proxy(it).state == State.RUNNING) {
                proxy(it).state = State.TERMINATED
                treeModel.nodeChanged(it)
            }
        }
        root.state = when {
            failed > 0 -> State.FAILED
            exitCode != 0 -> State.TERMINATED
            else -> State.PASSED
        }
        treeModel.nodeChanged(rootNode)
        stopButton.isEnabled = false
        updateStatus(running = false, stopped = exitCode != 0)
    }

    private fun ui(block: () -> Unit) = SwingUtilities.invokeLater(block)

    private fun proxy(node: Any) = ((node as DefaultMutableTreeNode).userObject as SMTRunnerNodeDescriptor).element

    /**
     * A new node always goes under the most recently opened suite that has not finished. The
     * platform's id-based tree places a node under the parent named by the event's parent id.
     * byName keeps only the last node added under a given name.
     */
    private fun add(name: String, id: String?, isSuite: Boolean, metainfo: String?): DefaultMutableTreeNode {
        val node = DefaultMutableTreeNode(SMTRunnerNodeDescriptor(SMTestProxy(name, isSuite, metainfo)))
        val parent = openSuites.lastOrNull() ?: rootNode
        treeModel.insertNodeInto(node, parent, parent.childCount)
        byName[name] = node
        if (id != null) byId[id] = node
        tree.scrollPathToVisible(TreePath(node.path))
        return node
    }

    private fun find(event: TreeNodeEvent): DefaultMutableTreeNode? {
        val idBased = (properties as? SMTRunnerConsoleProperties)?.isIdBasedTestTree() == true
        return (if (idBased) event.id?.let { byId[it] } else null) ?: byName[event.name]
    }

    private fun finished(node: DefaultMutableTreeNode) {
        // A passed node is removed from the model for good once the option is set. In the
        // platform, hiding passed tests is a view filter, so turning the option off shows those
        // tests again.
        if (proxy(node).state == State.PASSED && properties.getValueOf(TestConsoleProperties.HIDE_PASSED_TESTS) == true)
            treeModel.removeNodeFromParent(node)
        else
            treeModel.nodeChanged(node)
    }

    private fun print(test: SMTestProxy?, text: String, type: ConsoleViewContentType) {
        root.output.append(text)
        test?.output?.append(text)
        val document = outputPane.styledDocument
        document.insertString(document.length, text, styles.getOrPut(type) { style(type) })
        outputPane.caretPosition = document.length
    }

    private fun style(type: ConsoleViewContentType) = SimpleAttributeSet().apply {
        val attributes = type.attributes
        attributes.foregroundColor?.let { StyleConstants.setForeground(this, it) }
        StyleConstants.setBold(this, attributes.fontType and Font.BOLD != 0)
        StyleConstants.setItalic(this, attributes.fontType and Font.ITALIC != 0)
        StyleConstants.setUnderline(this, attributes.effectType == EffectType.LINE_UNDERSCORE)
    }

    private fun updateStatus(running: Boolean, stopped: Boolean = false) {
        statusLabel.text = when {
            running -> "Running: $passed passed, $failed failed"
            stopped -> "Stopped: $passed passed, $failed failed"
            failed > 0 -> "Tests failed: $failed, passed: $passed"
            else -> "Tests passed: $passed"
        }
        statusLabel.foreground = if (failed > 0) Color(0xC8, 0x28, 0x28) else if (running) null else Color(0x1F, 0x8A, 0x3B)
    }
}

/** A console made of a results form; the converter is set when the console is created. */
class SMTRunnerConsoleView(val properties: TestConsoleProperties) : ConsoleView {
    val resultsViewer = SMTestRunnerResultsForm(properties)
    override val component: JComponent get() = resultsViewer
    lateinit var converter: OutputToGeneralTestEventsConverter

    /** On start the converter runs on its own thread; on termination testing finishes. */
    override fun attachToProcess(processHandler: ProcessHandler) {
        converter.processor = resultsViewer.eventsProcessor
        processHandler.addProcessListener(object : ProcessListener {
            override fun startNotified(event: ProcessEvent) {
                resultsViewer.testingStarted(processHandler)
                thread(isDaemon = true, name = "Test events converter") { converter.onStartTesting() }
            }

            override fun processTerminated(event: ProcessEvent) {
                converter.finishTesting()
                resultsViewer.testingFinished(event.exitCode)
            }
        })
    }
}
