/*
 * A callback that only hides the Bluetooth prompt; it leaves Prefs unchanged and starts nothing.
 */
package ru.rentezo.app.ui

import androidx.compose.runtime.MutableState

/** Закрывает запрос без подтверждения. */
internal class DismissBluetoothAction(
    private val askBluetooth: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        askBluetooth.value = false
    }
}
