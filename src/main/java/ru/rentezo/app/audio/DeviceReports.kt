/*
 * Builds a DeviceReport snapshot from the engine's HearingState plus live AudioManager readings
 * and the RECORD_AUDIO permission check. Identity and build fields come first, then engine
 * counters copied as they stand, then music stream volume, mic silencing and permission. Engine
 * data is only as fresh as the state passed in, while the AudioManager values are read at call
 * time.
 */
package ru.rentezo.app.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import ru.rentezo.app.BuildConfig

/**
 * Сборщик отчёта об устройстве: состояние движка, громкость потока музыки,
 * заглушён ли микрофон и есть ли разрешение на запись.
 */
object DeviceReports {

    /**
     * Arguments are positional, so their order must match DeviceReport's constructor exactly. An
     * empty route name is reported as "нет".
     */
    fun collect(context: Context, state: HearingState, installId: String): DeviceReport {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return DeviceReport(
            BuildConfig.APPLICATION_ID,
            installId,
            "${Build.MANUFACTURER} ${Build.MODEL}",
            Build.VERSION.SDK_INT,
            "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            state.running,
            state.paused,
            state.transport,
            state.route.name.ifEmpty { "нет" },
            state.route.quality.name,
            state.sampleRate,
            state.inputSampleRate,
            state.rateMismatch,
            state.framesPerBurst,
            state.outputBufferFrames,
            state.inputBufferFrames,
            state.exclusive,
            state.lowLatency,
            state.unprocessedMic,
            state.callbackCount,
            state.starvedCallbacks,
            state.xruns,
            state.restarts,
            state.lastError,
            state.inputPeakDbfs,
            state.outputPeakDbfs,
            manager.getStreamVolume(AudioManager.STREAM_MUSIC),
            manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            micSilenced(manager),
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }

    /**
     * Заглушена ли система хоть одна активная запись; null, если активных записей нет
     * или запрос не удался.
     */
    private fun micSilenced(am: AudioManager): Boolean? = runCatching {
        // runCatching turns any exception from this query into null, so a failed query looks the
        // same as no active recordings.
        val configs = am.activeRecordingConfigurations
        // Two active recordings with one silenced give true, and one unsilenced recording gives
        // false. An empty list gives null rather than false.
        if (configs.isEmpty()) null else configs.any { it.isClientSilenced }
    }.getOrNull()
}
