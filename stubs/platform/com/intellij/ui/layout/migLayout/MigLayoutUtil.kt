// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.layout.migLayout

import net.miginfocom.layout.LC

/** No insets, the given gaps (in pixels) between cells. */
fun createLayoutConstraints(gridGapX: Int, gridGapY: Int): LC =
    LC().insets("0").gridGap("${gridGapX}px", "${gridGapY}px")
