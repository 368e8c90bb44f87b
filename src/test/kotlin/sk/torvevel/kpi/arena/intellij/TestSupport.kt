package sk.torvevel.kpi.arena.intellij

import arena.server.ArenaServer
import com.intellij.credentialStore.OneTimeString
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Container
import java.awt.Window
import java.io.File
import javax.swing.AbstractButton
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import sk.torvevel.kpi.arena.intellij.login.ArenaSession
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.project.isActiveArenaProject
import sk.torvevel.kpi.arena.intellij.spartan.Round
import sk.torvevel.kpi.arena.intellij.spartan.SpartanService

/** The Arena server replacement, started once for all tests, and the steps that several tests share. */
object Arena {
    val server: ArenaServer by lazy { ArenaServer.start() }

    val session get() = service<ArenaSession>()

    /** Signs in through the browser and the built-in server, as the Log in button does. */
    fun signIn(): ArenaSession {
        server
        runBlocking { if (!session.isValid()) withTimeout(30_000) { check(session.login().await()) } }
        return session
    }

    fun round(title: String): Round = runBlocking {
        signIn()
        (SpartanService.getActiveRounds().get() + SpartanService.getOngoingRounds().get()).first { it.title == title }
    }

    /** Joins the round and opens its project in a new frame, as picking it on the Arena tab does. */
    fun open(title: String = "Hello Kotlin", password: String = "hello"): Project {
        val round = round(title)
        val userRound = runBlocking { SpartanService.joinRound(round, OneTimeString(password.toCharArray())).get() }
        val before = ProjectManager.getInstance().openProjects.toSet()
        runBlocking { ArenaProject.open(round, userRound).join() }
        val project = waitFor { (ProjectManager.getInstance().openProjects - before).firstOrNull() }
        waitFor { project.isActiveArenaProject.takeIf { it } }
        return project
    }
}

fun Project.file(path: String) = File(basePath, path)

fun <T : Any> waitFor(millis: Long = 30_000, condition: () -> T?): T {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        condition()?.let { return it }
        Thread.sleep(100)
    }
    error("timed out waiting")
}

fun onUiThread(action: () -> Unit) = SwingUtilities.invokeAndWait(action)

fun Container.descendants(): Sequence<java.awt.Component> =
    components.asSequence().flatMap { sequenceOf(it) + ((it as? Container)?.descendants() ?: emptySequence()) }

/** Clicks the button with [text] in the dialog that shows up, as a user answering it. */
fun clickInDialog(text: String) = Thread {
    val button = waitFor {
        Window.getWindows().filter { it.isShowing }.flatMap { it.descendants() }
            .filterIsInstance<AbstractButton>().firstOrNull { it.text == text && it.isShowing }
    }
    SwingUtilities.invokeLater { button.doClick() }
}.apply { isDaemon = true; start() }
