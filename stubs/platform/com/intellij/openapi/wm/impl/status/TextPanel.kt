// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.wm.impl.status

import javax.swing.JLabel

/** A status bar label. */
open class TextPanel : JLabel() {
    /** Icon and text. */
    class WithIconAndArrows : TextPanel()
}
