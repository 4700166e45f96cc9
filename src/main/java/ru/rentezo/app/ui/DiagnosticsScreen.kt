package ru.rentezo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.rentezo.app.audio.HearingState

/** SKELETON — filled by the diagnostics issue. */
@Composable
fun DiagnosticsScreen(state: HearingState) {
    Text("Диагностика")
}
