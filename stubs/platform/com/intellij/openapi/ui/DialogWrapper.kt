// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.EventQueue
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/** A modal JDialog: center panel, error line, south panel (OK/Cancel by default). */
@Suppress("UNUSED_PARAMETER")
abstract class DialogWrapper(project: Project? = null, canBeParent: Boolean = true) {
    enum class DialogStyle { NO_STYLE, COMPACT }

    // An object, not a lambda: every dialog needs its own identity in Disposer.
    val disposable: Disposable = object : Disposable {
        override fun dispose() {}
    }

    /**
     * The dialog has no owner window, whatever project is passed, while the platform's
     * DialogWrapper uses the project's frame as its parent.
     */
    private val dialog = JDialog(null as Window?, Dialog.ModalityType.APPLICATION_MODAL)
    private val errorLabel = JLabel().apply {
        foreground = JBColor.red
        isVisible = false
    }
    private var closed = false
    private var isOk = false

    val okAction: Action = object : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent?) = doOKAction()
    }

    private val cancelAction: Action = object : AbstractAction("Cancel") {
        override fun actionPerformed(e: ActionEvent?) = close(1, false)
    }

    var title: String?
        get() = dialog.title
        set(value) {
            dialog.title = value
        }

    fun setOKButtonText(text: String) = okAction.putValue(Action.NAME, text)

    fun setCancelButtonText(text: String) = cancelAction.putValue(Action.NAME, text)

    fun setErrorText(text: String?) {
        val visible = !text.isNullOrEmpty()
        errorLabel.text = text.orEmpty()
        if (errorLabel.isVisible != visible) {
            errorLabel.isVisible = visible
            if (dialog.isVisible) dialog.pack()
        }
    }

    open fun getStyle(): DialogStyle = DialogStyle.NO_STYLE

    protected abstract fun createCenterPanel(): JComponent?

    protected open fun createSouthAdditionalPanel(): JPanel? = null

    protected open fun createSouthPanel(): JComponent? {
        val okButton = JButton(okAction)
        dialog.rootPane.defaultButton = okButton
        return JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(8, 0, 0, 0)
            createSouthAdditionalPanel()?.let { add(it, BorderLayout.WEST) }
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
                add(okButton)
                add(JButton(cancelAction))
            }, BorderLayout.EAST)
        }
    }

    open fun getPreferredFocusedComponent(): JComponent? = null

    protected fun init() {
        val center = JPanel(BorderLayout()).apply {
            createCenterPanel()?.let { add(it, BorderLayout.CENTER) }
            add(errorLabel, BorderLayout.SOUTH)
        }
        dialog.contentPane = JPanel(BorderLayout()).apply {
            if (getStyle() != DialogStyle.COMPACT) border = JBUI.Borders.empty(12)
            add(center, BorderLayout.CENTER)
            createSouthPanel()?.let { add(it, BorderLayout.SOUTH) }
        }
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = close(1, false)
            override fun windowOpened(e: WindowEvent) {
                getPreferredFocusedComponent()?.requestFocusInWindow()
            }
        })
        dialog.pack()
        dialog.setLocationRelativeTo(null)
    }

    fun pack() = dialog.pack()

    /**
     * OK closes the dialog even when okAction is disabled, unlike the platform's doOKAction, which
     * closes only while the OK action is enabled.
     */
    protected open fun doOKAction() = close(0, true)

    fun close(exitCode: Int, isOk: Boolean) {
        if (closed) return
        closed = true
        this.isOk = isOk
        dispose()
    }

    open fun dispose() {
        Disposer.dispose(disposable)
        dialog.dispose()
    }

    /** Shows the modal dialog on the Swing thread and waits; true when it was closed with OK. */
    fun showAndGet(): Boolean {
        if (!EventQueue.isDispatchThread()) {
            var result = false
            SwingUtilities.invokeAndWait { result = showAndGet() }
            return result
        }
        if (!closed) dialog.isVisible = true
        return isOk
    }
}
