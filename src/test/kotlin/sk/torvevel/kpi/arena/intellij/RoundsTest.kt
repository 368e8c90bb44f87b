/*
 * Checks the Arena tab's list of rounds against the test server. It also checks that the JSON:API
 * reader accepts a round whose problem relationship data is null, an empty array or a single
 * object.
 */
package sk.torvevel.kpi.arena.intellij

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sk.torvevel.kpi.arena.intellij.common.ResourceLinkage
import sk.torvevel.kpi.arena.intellij.spartan.Round
import sk.torvevel.kpi.arena.intellij.spartan.spartanResourceConverter
import sk.torvevel.kpi.arena.intellij.ui.project.ArenaProjectsPanel

class RoundsTest {
    @Test
    fun `the Arena tab lists the open rounds that match the IDE's tags, with the user in its footer`() {
        Arena.signIn()
        // Owns the panel's resources; disposing it at the end releases them.
        val parent = object : Disposable {
            override fun dispose() {}
        }
        lateinit var panel: ArenaProjectsPanel
        onUiThread { panel = ArenaProjectsPanel(parent) }
        @Suppress("UNCHECKED_CAST")
        val list = waitFor { panel.descendants().filterIsInstance<JBList<*>>().firstOrNull { it.model.size > 0 } } as JBList<Round>
        val titles = (0 until list.model.size).map { list.model.getElementAt(it).title }
        // Both the titles and their order must match.
        assertEquals(listOf("Hello Kotlin", "One Minute Kotlin"), titles)
        // The footer shows the signed-in user's full name once it has been fetched.
        waitFor { panel.descendants().filterIsInstance<JBLabel>().firstOrNull { it.text == "Jana Studentova" } }
        Disposer.dispose(parent)
    }

    @Test
    fun `a round whose problem relationship is null or a list is still read`() {
        // Builds one round resource whose problem relationship data is the raw JSON given in
        // problem.
        fun round(id: String, problem: String) = """{"type":"rounds","id":"$id","attributes":{"resource-id":"$id","title":"Round $id",
            "status":"ACTIVE","active-from":"2026-01-01T00:00:00.000Z","active-until":"2026-01-02T00:00:00.000Z","duration":60},
            "relationships":{"problem":{"data":$problem}}}"""
        val json = """{"data":[${round("1", "null")},${round("2", "[]")},${round("3", """{"type":"problems","id":"p"}""")}]}"""
        val rounds = spartanResourceConverter.readDocumentCollection(json.byteInputStream(), Round::class.java).get()!!
        assertEquals(listOf("Round 1", "Round 2", "Round 3"), rounds.map { it.title })
        // Only the third round carries a real object, so only its linkage is checked; it must
        // equal the linkage built from "p" and "problems".
        assertEquals(ResourceLinkage("p", "problems"), rounds[2].problemSetLinkage)
    }
}
