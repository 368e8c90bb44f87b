/*
 * Loads three SVG icons once from /icons, resolved through this object's class, and shares them as
 * constants.
 */
package sk.torvevel.kpi.arena.intellij.ui

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object Icons {

    val arenaToolbarIcon: Icon = IconLoader.getIcon("/icons/arena13.svg", this::class.java)

    val arenaSubmitIcon: Icon = IconLoader.getIcon("/icons/arenaSubmit.svg", this::class.java)

    val hourglassIcon: Icon = IconLoader.getIcon("/icons/hourglass.svg", this::class.java)

}
