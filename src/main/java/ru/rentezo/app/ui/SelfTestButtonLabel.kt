/*
 * Button label that reads running.value during composition, so Compose redraws it whenever the
 * self-test flag switches between running and idle.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Подпись кнопки самопроверки — меняется, пока прогон идёт. */
@Composable
internal fun RowScope.SelfTestButtonLabel(running: MutableState<Boolean>) {
    Text(if (running.value) "Идёт проверка…" else "Проверить обработку")
}
