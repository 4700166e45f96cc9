package ru.rentezo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.rentezo.app.Prefs
import ru.rentezo.app.audio.HearingService

/** Toggles reliable transport, persists the pref, and restarts the audio service so the
 * pipeline re-reads the flag. */
internal class ReliableTransportToggle(
    private val appContext: Context,
    private val reliableState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        reliableState.value = on
        // Persisted before the restart so the restarted service reads the new value rather than
        // the previous one.
        Prefs.reliableTransport = on
        HearingService.restart(appContext)
    }
}
