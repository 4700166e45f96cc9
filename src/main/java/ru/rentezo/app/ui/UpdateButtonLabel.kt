/*
 * Picks the update button text from readiness and download state.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.rentezo.app.update.UpdateProgress

/** Текст на кнопке установки обновления — по состоянию загрузки. */
@Composable
internal fun RowScope.UpdateButtonLabel(ready: Boolean, downloading: Boolean, progress: UpdateProgress) {
    Text(when {
        ready -> "Установить"
        // The first matching branch wins: ready beats downloading, and a paused download shows the
        // paused text even when a percentage is known.
        downloading && progress.paused -> "Загрузка приостановлена"
        downloading && progress.known -> "Загружаю… ${progress.percent}%"
        downloading -> "Загружаю…"
        else -> "Обновить"
    })
}
