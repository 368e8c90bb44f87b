@file:JvmName("SubmissionResultKt")

package sk.torvevel.kpi.arena.intellij.submission

import java.text.DecimalFormat

/**
 * The JvmName annotation makes Java callers reach these through SubmissionResultKt.
 */
val SubmissionResult.percentage: Float
    get() = (score / maxScore) * 100

val SubmissionResult.strPercentage: String
    get() = DecimalFormat("#.##").format(percentage)
