package sk.torvevel.kpi.arena.intellij.ui.tool.window

/**
 * Characters that kotlin.text.Typography lacks; declared in this package, they take precedence over it here.
 */
internal object Typography {
    /** A space as wide as a digit. */
    const val figureSpace = '\u2007'
}
