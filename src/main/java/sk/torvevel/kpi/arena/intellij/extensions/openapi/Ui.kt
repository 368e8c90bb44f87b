/*
 * Swing helpers: one registers a lambda for any document text change, the other shows a panel's
 * loading state while an action runs.
 */
package sk.torvevel.kpi.arena.intellij.extensions.openapi

import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBLoadingPanel

import javax.swing.event.DocumentEvent
import javax.swing.text.Document

fun Document.onTextChange(listener: (DocumentEvent) -> Unit) {
    addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) = listener(e)
    })
}

inline fun <T> JBLoadingPanel.withLoading(loadingAction: () -> T): T {
    startLoading()
    // The finally block calls stopLoading even if the action throws.
    try {
        return loadingAction()
    } finally {
        stopLoading()
    }
}
