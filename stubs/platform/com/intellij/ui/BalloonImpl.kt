// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel

/** A notification's balloon: its title, its content (HTML) and a button for each action. */
class BalloonImpl(notification: Notification, project: Project?) {
    val content = JPanel(BorderLayout(4, 4)).apply {
        border = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 6, 4, 6))
        add(JLabel("<html><b>${notification.getTitle()}</b></html>"), BorderLayout.NORTH)
        add(JEditorPane("text/html", notification.getContent()).apply { isEditable = false; isOpaque = false }, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            notification.actions.forEach { action ->
                add(JButton(action.templatePresentation.text).apply {
                    addActionListener { action.actionPerformed(AnActionEvent.of(action, DataContext(project))) }
                })
            }
        }, BorderLayout.SOUTH)
    }
}
