/*
 * Callback for ArenaProject state changes, received through the project's stateChangeTopic.
 */
package sk.torvevel.kpi.arena.intellij.project

interface StateChangeListener {
  fun stateChanged(state: ArenaProject.State)
}
