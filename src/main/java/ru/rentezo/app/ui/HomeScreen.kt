package ru.rentezo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.rentezo.app.audio.HearingState
import ru.rentezo.app.update.UpdateProgress
import ru.rentezo.app.update.Updater

/** SKELETON — filled by the Home issue. */
@Composable
fun HomeScreen(
    state: HearingState,
    onSettings: () -> Unit,
    onDiagnostics: () -> Unit,
    onAbout: () -> Unit,
    latest: Updater.Latest?,
    progress: UpdateProgress,
    onInstallUpdate: (Updater.Latest) -> Unit,
) {
    Text("Главная")
}
