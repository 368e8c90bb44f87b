package sk.torvevel.kpi.arena.intellij.login

import com.github.jasminb.jsonapi.annotations.Type
import sk.torvevel.kpi.arena.intellij.common.BaseResource

/**
 * The signed-in user, as users/me answers it.
 */
@Type("users")
data class User(
    val username: String,
    val fullName: String
) : BaseResource()
