/*
 * Renders the report send button's caption from a shared Boolean state, so the caption follows
 * whoever flips that state.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The report send button's in-progress/idle label. */
internal class ReportSendLabel(private val sendingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the state's value during composition makes this text recompose whenever the
        // sending flag changes.
        Text(if (sendingState.value) "Отправляю…" else "Отправить диагностику")
    }
}
