package ru.rentezo.app.audiometry

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import ru.rentezo.app.fitting.Ear

/**
 * Аудиометрическая посылка: три тональных импульса по 200 мс с паузами
 * по 200 мс, нарастание/спад по 20 мс.
 *
 * Тон пишется только в канал исследуемого уха, другой канал остаётся тихим.
 *
 * 100 дБ здесь — полная амплитуда: шкала условная, это не физические дБ SPL.
 */
class TonePlayer(private val sampleRate: Int = 48000) {

    @Volatile
    private var track: AudioTrack? = null

    /** Проиграть посылку на ухе [ear], с уровнем [levelDb] (100 дБ шкалы =
     *  полная амплитуда). [silent] — посылка той же длительности без тона. */
    fun play(frequencyHz: Float, levelDb: Int, ear: Ear, silent: Boolean = false) {
        val samples = build(frequencyHz, levelDb, ear, silent)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(sampleRate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build()
        val t = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(samples.size * 4)
            .build()
        track = t
        // In MODE_STATIC the whole buffer must be written before play(). This is why the buffer
        // size above is samples.size * 4, since each float takes 4 bytes.
        t.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
        t.play()
        // Ждём окончания посылки.
        Thread.sleep(durationMs().toLong())
        runCatching { t.stop() }
        runCatching { t.release() }
        track = null
    }

    /** Прерывает текущую посылку и освобождает дорожку. */
    fun stop() {
        // Can run while play() is sleeping. Pause and flush cut the sound at once, and errors from
        // a track in an unexpected state are ignored.
        runCatching { track?.pause() }
        runCatching { track?.flush() }
        runCatching { track?.release() }
        track = null
    }

    private fun build(frequencyHz: Float, levelDb: Int, ear: Ear, silent: Boolean): FloatArray {
        // At 48000 Hz this gives 48000*1000/1000 = 48000 frames, or 96000 interleaved floats.
        val total = sampleRate * durationMs() / 1000
        val out = FloatArray(total * 2) // стерео: канал L, канал R
        if (silent) return out

        // Level 100 gives 1.0, 80 gives 0.1 and 40 gives 0.001. Clamping to 0..100 keeps the
        // amplitude at or below full scale.
        val amplitude = 10.0.pow((levelDb.coerceIn(0, SCALE_TOP_DB) - SCALE_TOP_DB) / 20.0).toFloat()

        val pulseSamples = sampleRate * PULSE_MS / 1000
        val gapSamples = sampleRate * GAP_MS / 1000
        val rampSamples = sampleRate * RAMP_MS / 1000
        val step = 2.0 * PI * frequencyHz / sampleRate

        for (pulse in 0 until PULSES) {
            val start = (pulseSamples + gapSamples) * pulse
            for (i in 0 until pulseSamples) {
                // Огибающая нарастание/спад.
                val env = when {
                    i < rampSamples -> 0.5f * (1 - cos(PI * i / rampSamples).toFloat())
                    // Mirror of the rise ramp. At 48000 Hz each ramp is 960 samples, which avoids
                    // clicks at pulse edges.
                    i > pulseSamples - rampSamples -> 0.5f * (1 - cos(PI * (pulseSamples - i) / rampSamples).toFloat())
                    else -> 1f
                }
                // Phase comes from the absolute sample index, so all three pulses continue one
                // continuous sine.
                val s = amplitude * env * sin(step * (start + i)).toFloat()
                val idx = (start + i) * 2
                if (idx + 1 < out.size) {
                    // Only the tested ear's channel is written; the other channel stays zero.
                    if (ear == Ear.LEFT) out[idx] = s else out[idx + 1] = s
                }
            }
        }
        return out
    }

    fun durationMs(): Int = PULSE_MS * PULSES + GAP_MS * (PULSES - 1)

    private companion object {
        const val SCALE_TOP_DB = 100
        const val PULSE_MS = 200
        const val GAP_MS = 200
        const val PULSES = 3
        const val RAMP_MS = 20 // фронт/спад
    }
}
