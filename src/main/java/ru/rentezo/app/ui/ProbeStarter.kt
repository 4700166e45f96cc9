/*
 * Serves as a click callback for the transport self-test: it raises the probing flag, clears the
 * last verdict, runs TransportProbe on the Default dispatcher, then writes the verdict and lowers
 * the flag from modeScope.
 */
package ru.rentezo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentezo.app.audio.TransportProbe

/** Runs the reliable-transport self-test off the main dispatcher and publishes the verdict. */
internal class ProbeStarter(
    private val modeScope: CoroutineScope,
    private val probingState: MutableState<Boolean>,
    private val probeState: MutableState<String?>,
    private val appContext: Context,
) : () -> Unit {
    override fun invoke() {
        probingState.value = true
        // Clearing the verdict first hides the previous result while a new probe is pending.
        probeState.value = null
        modeScope.launch {
            val r = withContext(Dispatchers.Default) { TransportProbe.run(appContext) }
            probeState.value = r
            probingState.value = false
        }
    }
}
