/*
 * Data class holding a token string and a username, compared by value.
 */
package sk.torvevel.kpi.arena.intellij.login

data class TokenResponse(val token: String, val username:String)
