/*
 * A no-argument callback for the Bluetooth prompt: it saves the confirmation in Prefs, hides the
 * prompt, sets pendingRun and starts HearingService with the given context.
 */
package ru.rentezo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.rentezo.app.Prefs
import ru.rentezo.app.audio.HearingService

/** Запоминает подтверждение пользователя и сразу запускает службу. */
internal class ConfirmBluetoothAction(
    private val context: Context,
    private val askBluetooth: MutableState<Boolean>,
    private val pendingRun: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        Prefs.bluetoothConfirmed = true; askBluetooth.value = false
        pendingRun.value = true
        HearingService.start(context)
    }
}
