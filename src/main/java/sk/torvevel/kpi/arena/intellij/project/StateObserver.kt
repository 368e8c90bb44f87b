/*
 * Property delegate that reacts to ArenaProject state transitions by calling the matching project
 * method, then broadcasting the new state on the project's message bus.
 */
package sk.torvevel.kpi.arena.intellij.project

import com.intellij.openapi.util.Disposer

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import sk.torvevel.kpi.arena.intellij.project.ArenaProject.State

class StateObserver(initialValue: State, private val project: ArenaProject) : ObservableProperty<State>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: State, newValue: State) {
        // Unchanged assignments and changes made after the project is disposed trigger neither the
        // handler nor the broadcast.
        if (oldValue == newValue || Disposer.isDisposed(project)) {
            return
        }
        when (newValue) {
            State.ACTIVE -> project.activate()
            State.FINISHING -> project.initFinishingPeriod()
            State.FINISHED -> project.finish()
            else -> {}
        }
        project.ijProject.messageBus.syncPublisher(ArenaProject.stateChangeTopic).stateChanged(newValue)
    }
}
