/*
 * Draws each Round in a list as a two-line cell: its title above a dimmed line with its duration
 * and the date until which it is available. One panel and its two labels are reused for every
 * cell, so each call overwrites the text and colors and returns the same component. Colors follow
 * the welcome screen's project list and depend on selection and list focus.
 */
package sk.torvevel.kpi.arena.intellij.ui.project

import com.intellij.openapi.ui.panel.ComponentPanelBuilder
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.text.DateFormat
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import sk.torvevel.kpi.arena.intellij.spartan.Round

internal class ArenaProjectRenderer : JPanel(GridBagLayout()), ListCellRenderer<Round> {

    private val name = JLabel()

    private val info = ComponentPanelBuilder.createNonWrappingCommentComponent("")

    private val nameCell = GridBagConstraints()

    private val infoCell = GridBagConstraints()

    init {
        isFocusable = true
        initConstraints()
        layoutComponents()
    }

    private fun layoutComponents() {
        add(name, nameCell)
        add(info, infoCell)
    }

    private fun initConstraints() {
        nameCell.gridx = 0
        nameCell.gridy = 0
        // Only the name row takes extra space, so the info row keeps its natural height and sits
        // under it.
        nameCell.weightx = 1.0
        nameCell.weighty = 1.0
        nameCell.anchor = GridBagConstraints.FIRST_LINE_START
        nameCell.insets = JBUI.insets(6, 5, 1, 5)

        infoCell.gridx = 0
        infoCell.gridy = 1
        infoCell.insets = JBUI.insets(1, 5, 6, 5)
        infoCell.anchor = GridBagConstraints.LAST_LINE_START
    }

    fun getListBackground(isSelected: Boolean, hasFocus: Boolean): Color =
        if (isSelected) WelcomeScreenUIManager.getProjectsSelectionBackground(hasFocus)
        else WelcomeScreenUIManager.getProjectsBackground()

    fun getListForeground(isSelected: Boolean, hasFocus: Boolean): Color =
        WelcomeScreenUIManager.getProjectsSelectionForeground(isSelected, hasFocus)

    override fun getListCellRendererComponent(list: JList<out Round>, value: Round, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
        val fg = getListForeground(isSelected, list.hasFocus())
        val bg = getListBackground(isSelected, list.hasFocus())
        name.foreground = fg
        info.foreground = UIUtil.getInactiveTextColor()
        background = bg
        name.text = value.title
        info.text = buildString {
            val duration = value.duration.run {
                (if (toHours() > 0) "${toHours()}h" else "") + " ${minusHours(toHours()).toMinutes()}m"
            }
            append("duration: $duration")
            // DateFormat.getInstance formats with the default locale's short date and time style.
            val date = DateFormat.getInstance().format(value.activeUntil)
            append(" | available until $date")
        }
        return this
    }

}
