/*
 * Posts this notification on the application-level Notifications bus in one call.
 */
package sk.torvevel.kpi.arena.intellij.extensions.openapi

import com.intellij.notification.Notification
import com.intellij.notification.Notifications

fun Notification.notify() {
    Notifications.Bus.notify(this)
}
