// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow

interface ToolWindowEx : ToolWindow
