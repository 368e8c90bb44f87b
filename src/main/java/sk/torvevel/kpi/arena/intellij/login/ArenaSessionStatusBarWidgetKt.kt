package sk.torvevel.kpi.arena.intellij.login

/**
 * The widget and its factory must report the same ID. Both read it from here.
 */
internal const val STATUS_BAR_ID: String = "arena-session-status"
