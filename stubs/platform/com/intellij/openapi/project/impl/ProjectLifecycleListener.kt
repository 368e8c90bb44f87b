// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.project.impl

import com.intellij.util.messages.Topic

interface ProjectLifecycleListener {
    companion object {
        @JvmField
        val TOPIC = Topic(ProjectLifecycleListener::class.java)
    }
}
