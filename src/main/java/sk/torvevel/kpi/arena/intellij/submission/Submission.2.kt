package sk.torvevel.kpi.arena.intellij.submission

import java.text.DecimalFormat

val Submission.percentage: Float
    get() = (score / maxScore) * 100

/**
 * Up to two decimals, trailing zeros dropped: 3 of 4 gives "75".
 */
val Submission.strPercentage: String
    get() = DecimalFormat("#.##").format(percentage)
