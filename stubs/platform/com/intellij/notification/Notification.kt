// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.ui.BalloonImpl
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

enum class NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }

open class Notification(val groupId: String, private var title: String, private var content: String, val type: NotificationType) {
    constructor(groupId: String, content: String?, type: NotificationType) : this(groupId, "", content ?: "", type)

    val actions = CopyOnWriteArrayList<AnAction>()
    var isImportant = false
        private set
    var isExpired = false
        private set

    /** Shown once notified, until expired. */
    var balloon: BalloonImpl? = null
        private set

    fun getTitle() = title

    fun getContent() = content

    fun setTitle(title: String?): Notification = apply { this.title = title ?: "" }

    fun setContent(content: String?): Notification = apply { this.content = content ?: "" }

    fun setImportant(important: Boolean): Notification = apply { isImportant = important }

    fun addAction(action: AnAction): Notification = apply { actions += action }

    fun notify(project: Project?) = NotificationsManager.getNotificationsManager().show(this, project)

    fun expire() {
        if (isExpired) return
        isExpired = true
        NotificationsManager.getNotificationsManager().hide(this)
    }

    internal fun createBalloon(project: Project?) = BalloonImpl(this, project).also { balloon = it }
}

interface Notifications {
    object Bus {
        @JvmStatic
        fun notify(notification: Notification) = notification.notify(null)

        @JvmStatic
        fun notify(notification: Notification, project: Project?) = notification.notify(project)
    }
}

/** Keeps the shown notifications; the host puts their balloons in its frames. */
class NotificationsManager {
    private val shown = CopyOnWriteArrayList<Notification>()
    val listeners = CopyOnWriteArrayList<(Notification, Project?, Boolean) -> Unit>()

    internal fun show(notification: Notification, project: Project?) {
        notification.createBalloon(project)
        shown += notification
        println("[notification] ${notification.getTitle()}: ${notification.getContent()}")
        listeners.forEach { it(notification, project, true) }
    }

    internal fun hide(notification: Notification) {
        shown -= notification
        listeners.forEach { it(notification, null, false) }
    }

    /**
     * The project argument is ignored here, so every shown notification of the type is returned,
     * whereas the platform returns only those for the given project.
     */
    fun <T : Notification> getNotificationsOfType(type: Class<T>, project: Project?): Array<T> {
        val matching = shown.filter { type.isInstance(it) }
        @Suppress("UNCHECKED_CAST")
        val array = java.lang.reflect.Array.newInstance(type, matching.size) as Array<T>
        matching.forEachIndexed { i, notification -> array[i] = type.cast(notification) }
        return array
    }

    companion object {
        private val instance = NotificationsManager()

        @JvmStatic
        fun getNotificationsManager() = instance
    }
}

class NotificationsConfiguration {
    private val displayTypes = mutableMapOf<String, NotificationDisplayType>()

    /**
     * In this stub, shouldLog is ignored and the stored display type is never read, so show gives
     * even a NONE group a balloon, which the platform would not.
     */
    fun register(groupId: String, displayType: NotificationDisplayType, shouldLog: Boolean) {
        displayTypes[groupId] = displayType
    }

    companion object {
        private val instance = NotificationsConfiguration()

        @JvmStatic
        fun getNotificationsConfiguration() = instance
    }
}
