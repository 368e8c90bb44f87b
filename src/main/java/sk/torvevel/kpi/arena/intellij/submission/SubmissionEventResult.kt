/*
 * Holds a score with its maximum and derives a percentage and its text form.
 */
package sk.torvevel.kpi.arena.intellij.submission

import java.text.DecimalFormat

data class SubmissionEventResult(val score: Float, val maxScore: Float) {
    val percentage: Float
        get() = (score / maxScore) * 100

    /**
     * Two decimals at most, so 2 of 3 gives "66.67".
     */
    val strPercentage: String
        get() = DecimalFormat("#.##").format(percentage)
}
