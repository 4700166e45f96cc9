/*
 * Wraps the stored report string in an AnnotatedString and hands it to the Compose clipboard each
 * time the callback is invoked.
 */
package ru.rentezo.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** Puts the device-report text on the clipboard. */
internal class CopyReportAction(
    private val clipboard: ClipboardManager,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(text))
    }
}
