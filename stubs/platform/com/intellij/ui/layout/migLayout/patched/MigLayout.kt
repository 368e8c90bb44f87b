// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.layout.migLayout.patched

import net.miginfocom.layout.LC

open class MigLayout(lc: LC) : net.miginfocom.swing.MigLayout(lc)
