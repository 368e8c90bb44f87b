// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.PathManager
import java.io.File
import java.util.Properties

/** Credentials kept in a plain properties file of the config folder, so a restart finds them. */
class PasswordSafe private constructor() {
    private val file get() = File(PathManager.getConfigPath(), "passwords.properties")

    operator fun get(attributes: CredentialAttributes): Credentials? = synchronized(this) {
        val properties = load()
        val userName = properties.getProperty("${attributes.serviceName}.user")
        val password = properties.getProperty("${attributes.serviceName}.password")
        if (userName == null && password == null) null else Credentials(userName, password)
    }

    /** Null removes the credentials. */
    operator fun set(attributes: CredentialAttributes, credentials: Credentials?) = synchronized(this) {
        val properties = load()
        properties.remove("${attributes.serviceName}.user")
        properties.remove("${attributes.serviceName}.password")
        credentials?.userName?.let { properties["${attributes.serviceName}.user"] = it }
        credentials?.getPasswordAsString()?.let { properties["${attributes.serviceName}.password"] = it }
        file.parentFile.mkdirs()
        file.outputStream().use { properties.store(it, null) }
    }

    private fun load() = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    companion object {
        @JvmStatic
        val instance = PasswordSafe()
    }
}
