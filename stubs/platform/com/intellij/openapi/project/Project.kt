// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The platform's Project interface declares many more members than these, such as getProjectFile
 * and getPresentableUrl.
 */
interface Project : Disposable {
    val messageBus: MessageBus
    val isDisposed: Boolean
    val basePath: String?
    val name: String

    fun <T> getService(serviceClass: Class<T>): T
    fun <T> getServiceIfCreated(serviceClass: Class<T>): T?
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

/** A project is its folder; its services are the projectService entries of plugin.xml. */
class ProjectImpl(override val basePath: String) : ComponentManagerImpl("projectService"), Project {
    override val owner: Project get() = this
    override val messageBus = MessageBus(ApplicationManager.getApplication().messageBus)
    override val name: String = File(basePath).name
    override val isDisposed get() = Disposer.isDisposed(this)
    private val userData = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>) = userData[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) userData.remove(key) else userData[key] = value
    }

    override fun dispose() = messageBus.dispose()

    override fun toString() = "Project($basePath)"
}

interface DumbAware

interface ProjectManagerListener {
    fun projectClosed(project: Project) {}
}

interface VetoableProjectManagerListener : ProjectManagerListener {
    fun canClose(project: Project): Boolean
}

object ProjectUtil {
    @JvmStatic
    fun guessProjectDir(project: Project): VirtualFile? =
        project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}

/**
 * Only the no-argument constructor exists here, while the platform's DumbAwareAction also has
 * constructors that take a text, a description and an icon.
 */
abstract class DumbAwareAction : com.intellij.openapi.actionSystem.AnAction(), DumbAware
