/*
 * Runs at each project open, even during indexing. It reads the persisted ids and asks the
 * ArenaProject service to load only when both are present.
 */
package sk.torvevel.kpi.arena.intellij.project

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

class ArenaProjectStartupActivity : StartupActivity.DumbAware {
  override fun runActivity(ijProject: Project) {
    val projectProperties = ArenaProjectProperties()
    with(PropertiesComponent.getInstance(ijProject)) { loadFields(projectProperties) }
    if (projectProperties.validate()) {
      ijProject.getService(ArenaProject::class.java).load()
    }
  }
}
