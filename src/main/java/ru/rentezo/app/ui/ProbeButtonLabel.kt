/*
 * Renders the probe button's caption from a shared Boolean state, so the caption follows whoever
 * flips that state.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The probe button's in-progress/idle label. */
internal class ProbeButtonLabel(private val probingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the state's value during composition makes this text recompose whenever the
        // probing flag changes.
        Text(if (probingState.value) "Проверяю…" else "Проверить надёжный режим")
    }
}
