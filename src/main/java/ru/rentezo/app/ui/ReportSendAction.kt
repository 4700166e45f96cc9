/*
 * Serves as a click callback for the diagnostics upload: it resets the three shared states,
 * serializes the report and sends it on the IO dispatcher, then records the outcome and clears the
 * sending flag.
 */
package ru.rentezo.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentezo.app.audio.DeviceReport
import ru.rentezo.app.update.DiagSender

/** Sends the device diagnostics report and publishes the sending/failed/code outcome. */
internal class ReportSendAction(
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val sendFailedState: MutableState<Boolean>,
    private val sentCodeState: MutableState<String?>,
    private val report: DeviceReport,
) : () -> Unit {
    override fun invoke() {
        // All three states are reset before launching, so a repeated send never shows the previous
        // run's code or failure.
        sendingState.value = true
        sendFailedState.value = false
        sentCodeState.value = null
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                DiagSender.send(report.toJson())
            }
            // A Sent result stores its code and Failed sets the failure flag; the other outcome
            // state keeps its reset value.
            when (result) {
                is DiagSender.Result.Sent -> sentCodeState.value = result.code
                DiagSender.Result.Failed -> sendFailedState.value = true
            }
            sendingState.value = false
        }
    }
}
