// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.layout

import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import net.miginfocom.swing.MigLayout

@Suppress("EnumEntryName")
enum class CCFlags { grow, growX }

/** Rows stacked vertically: each row's label in the first column, its components after it. */
fun panel(init: LayoutBuilder.() -> Unit): JPanel = LayoutBuilder().apply(init).panel

class LayoutBuilder internal constructor() {
    internal val panel = JPanel(MigLayout(LC().insets("0").fill()))

    fun row(label: String? = null, init: Row.() -> Unit) {
        val cells = Row().apply(init).cells
        if (label != null) panel.add(JLabel(label))
        cells.forEachIndexed { index, (component, flag) ->
            val cc = CC()
            if (label == null && index == 0) cc.spanX(2).split(cells.size)
            when (flag) {
                CCFlags.grow -> cc.grow().push()
                CCFlags.growX -> cc.growX().pushX()
                null -> {}
            }
            if (index == cells.lastIndex) cc.wrap()
            panel.add(component, cc)
        }
        if (cells.isEmpty()) panel.add(JLabel(), CC().wrap())
    }
}

class Row internal constructor() {
    internal val cells = mutableListOf<Pair<JComponent, CCFlags?>>()

    val grow = CCFlags.grow
    val growX = CCFlags.growX

    fun label(text: String, bold: Boolean = false) {
        cells += JLabel(text).apply { if (bold) font = font.deriveFont(Font.BOLD) } to null
    }

    operator fun JComponent.invoke(vararg constraints: CCFlags) {
        // Only the first flag is kept and the rest are dropped, while the platform's layout DSL
        // applies every flag given.
        cells += this to constraints.firstOrNull()
    }
}
