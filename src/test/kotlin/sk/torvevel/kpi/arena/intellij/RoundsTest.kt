package sk.torvevel.kpi.arena.intellij

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sk.torvevel.kpi.arena.intellij.spartan.Round
import sk.torvevel.kpi.arena.intellij.ui.project.ArenaProjectsPanel

class RoundsTest {
    @Test
    fun `the Arena tab lists the open rounds that match the IDE's tags, with the user in its footer`() {
        Arena.signIn()
        val parent = object : Disposable {
            override fun dispose() {}
        }
        lateinit var panel: ArenaProjectsPanel
        onUiThread { panel = ArenaProjectsPanel(parent) }
        @Suppress("UNCHECKED_CAST")
        val list = waitFor { panel.descendants().filterIsInstance<JBList<*>>().firstOrNull { it.model.size > 0 } } as JBList<Round>
        val titles = (0 until list.model.size).map { list.model.getElementAt(it).title }
        assertEquals(listOf("Hello Kotlin", "One Minute Kotlin"), titles)
        waitFor { panel.descendants().filterIsInstance<JBLabel>().firstOrNull { it.text == "Jana Studentova" } }
        Disposer.dispose(parent)
    }
}
