/*
 * Holds the string keys shared across the plugin, together with four prebuilt error notifications.
 * Because the notifications are properties of a Kotlin object, each one is created once, when the
 * object is first accessed, and the same instance is then reused by every caller.
 */
package sk.torvevel.kpi.arena.intellij.common

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

object ArenaProperties {

    const val ARENA_PROJECT = "tuke_arena_tukeProject"

    const val ARENA_USERNAME = "tuke_arena_login"

    const val ARENA_TOKEN = "tuke_arena_token"

    const val AUTHORIZATION = "tuke_arena_authorization"

    const val SUBMIT_COUNT = "tuke_arena_submitCount"

    const val LAST_SCORE = "tuke_arena_lastScore"

    const val NO_VALUE = "arena_no_value"

    const val ROUND_END = "arena_round_end"

    const val PROBLEM_ID = "arena_project_id"

    const val RESOURCE_ID = "arena_resource_id"

    const val PROJECT_TITLE = "arena_project_title"

    const val DURATION = "arena_project_duration"

    const val ROUND_ID = "arena_round_id"

    /**
     * All four notifications are built from the same three message keys, so their text and type
     * are identical. This one differs from the others only in being marked important.
     */
    val NETWORK_ARENA_ERROR = Notification(
        arenaMessage("arena.internet.error.display.id"),
        arenaMessage("arena.internet.error.title"),
        arenaMessage("arena.internet.error.content"),
        NotificationType.ERROR
    )
        .setImportant(true)

    val SUBMISSION_ERROR = Notification(
        arenaMessage("arena.internet.error.display.id"),
        arenaMessage("arena.internet.error.title"),
        arenaMessage("arena.internet.error.content"),
        NotificationType.ERROR
    )

    val PARSER_ERROR = Notification(
        arenaMessage("arena.internet.error.display.id"),
        arenaMessage("arena.internet.error.title"),
        arenaMessage("arena.internet.error.content"),
        NotificationType.ERROR
    )

    val GENERAL_ARENA_ERROR = Notification(
        arenaMessage("arena.internet.error.display.id"),
        arenaMessage("arena.internet.error.title"),
        arenaMessage("arena.internet.error.content"),
        NotificationType.ERROR
    )
}
