// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Dimension
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.ListModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/** A list that shows [emptyText] over itself while it has no items. */
open class JBList<E>(model: ListModel<E>) : JList<E>(model) {
    constructor(items: Collection<E>) : this(DefaultListModel<E>().apply { addAll(items) })

    val emptyText = StatusText()

    init {
        add(emptyText.component)
        model.addListDataListener(object : ListDataListener {
            override fun intervalAdded(e: ListDataEvent) = changed()
            override fun intervalRemoved(e: ListDataEvent) = changed()
            override fun contentsChanged(e: ListDataEvent) = changed()
        })
    }

    private fun changed() {
        revalidate()
        repaint()
    }

    override fun doLayout() {
        emptyText.component.isVisible = model.size == 0
        emptyText.component.setBounds(0, 0, width, height)
    }

    override fun getPreferredSize(): Dimension {
        val size = super.getPreferredSize()
        if (model.size > 0) return size
        val empty = emptyText.component.preferredSize
        return Dimension(maxOf(size.width, empty.width), maxOf(size.height, empty.height))
    }

    /** Each cell is the component [render] builds for its value, on the selection colour when selected. */
    fun installCellRenderer(render: (E) -> JComponent) {
        cellRenderer = ListCellRenderer { list, value, _, selected, _ ->
            render(value).apply {
                isOpaque = true
                background = if (selected) list.selectionBackground else list.background
            }
        }
    }
}
