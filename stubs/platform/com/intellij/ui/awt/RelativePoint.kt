// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

/** A point in [component]'s coordinates. */
class RelativePoint(val component: Component, val point: Point)
