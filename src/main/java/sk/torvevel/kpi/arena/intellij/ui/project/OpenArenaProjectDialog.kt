/*
 * A modal dialog that asks for a password to join the given Round and keeps the joined UserRound
 * once that succeeds. OK stays disabled while the password field is empty. On OK the password is
 * wrapped as a clearable OneTimeString and SpartanService.joinRound runs under launchBusy, during
 * which setBusy disables the field and shows an animated joining label in the south panel. Success
 * stores userRound and completes through the base OK action, while failure keeps the dialog open
 * with an error text.
 */
package sk.torvevel.kpi.arena.intellij.ui.project

import com.intellij.credentialStore.OneTimeString
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.layout.panel
import com.intellij.util.text.nullize
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import sk.torvevel.kpi.arena.intellij.common.BusyDialog
import sk.torvevel.kpi.arena.intellij.common.UnauthorizedError
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.extensions.openapi.onTextChange
import sk.torvevel.kpi.arena.intellij.spartan.Round
import sk.torvevel.kpi.arena.intellij.spartan.SpartanService
import sk.torvevel.kpi.arena.intellij.spartan.UserRound

class OpenArenaProjectDialog(private val round: Round) : BusyDialog() {
    /**
     * An empty field yields null here, which keeps OK disabled and triggers the missing-password
     * error.
     */
    private val password: OneTimeString?
        get() = passwordField.password.nullize()?.let { OneTimeString(it, clearable = true) }

    /**
     * Stays null until joinRound succeeds.
     */
    var userRound: UserRound? = null
    private val passwordField = JBPasswordField().apply {
        preferredSize = Dimension(256, preferredSize.height)
        // Each edit clears any earlier error, so a stale invalid-password message disappears as
        // soon as the user retypes.
        document.onTextChange {
            setErrorText(null)
            okAction.isEnabled = this@OpenArenaProjectDialog.password != null
        }
        requestFocus()
    }
    private val southAdditionalPanel = Wrapper().apply { border = JBUI.Borders.emptyRight(4) }
    private val progressIconLabel = JBLabel(arenaMessage("arena.project.dialog.joining")).apply {
        icon = AnimatedIcon.Default()
        foreground = Color.gray
    }

    init {
        title = arenaMessage("arena.project.open.title")
        setOKButtonText(arenaMessage("arena.project.dialog.button.text"))
        // Stays off until the document listener sees a non-empty password.
        okAction.isEnabled = false

        // Must run after the fields above exist, because building the dialog calls
        // createCenterPanel and createSouthAdditionalPanel, which return passwordField and
        // southAdditionalPanel.
        init()
        pack()
    }

    override fun setBusy(busy: Boolean) {
        passwordField.isEnabled = !busy
        southAdditionalPanel.apply {
            // Shows the spinner label while busy and empties the wrapper otherwise, and updateUI
            // makes the swap visible.
            setContent(if (busy) progressIconLabel else null)
            updateUI()
        }
    }

    override fun doOKAction() {
        // Read once into a local because each access of the property builds a new OneTimeString
        // from the field.
        val password = password
        if (password != null) {
            launchBusy {
                val userRoundResult = SpartanService.joinRound(round, password)
                userRoundResult.fold({
                    userRound = it
                    super.doOKAction()
                }, {
                    // An UnauthorizedError is shown as an invalid password, and any other failure
                    // shows its own text.
                    if (it is UnauthorizedError) setErrorText(arenaMessage("arena.project.dialog.error.password.invalid"))
                    else setErrorText(it.text)
                })
            }
        } else {
            setErrorText(arenaMessage("arena.project.dialog.error.password.missing"))
        }
    }

    override fun createCenterPanel(): JComponent = panel {
        row {
            label(round.title, bold = true)
        }
        row(arenaMessage("arena.project.dialog.password")) {
            passwordField(growX)
        }
    }

    override fun createSouthAdditionalPanel(): JPanel = southAdditionalPanel

    override fun dispose() {
        // Clears the typed password from the field before the dialog is torn down.
        passwordField.text = ""
        super.dispose()
    }

    /**
     * Gives the password field initial focus so the user can type at once.
     */
    override fun getPreferredFocusedComponent(): JComponent = passwordField
}
