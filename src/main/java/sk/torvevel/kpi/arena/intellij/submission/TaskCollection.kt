package sk.torvevel.kpi.arena.intellij.submission

/**
 * A task in this list may itself be a collection, so counting recurses through the nesting.
 */
interface TaskCollection {
    val tasks: List<Task>
}
