/*
 * Estimates room noise by recording mono float PCM at 48 kHz for a fixed time and reducing all the
 * samples to one RMS level on a 0..100 scale, where 0 stands for -100 dBFS.
 */
package ru.rentezo.app.audiometry

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.sqrt

/** Уровень шума в помещении по микрофону. */
object RoomNoise {
    const val NOISY = 42f
    const val TOO_LOUD = 50f

    /**
     * Блокирующий замер: durationMs миллисекунд читает микрофон и возвращает RMS-уровень,
     * сдвинутый на 100 дБ и ограниченный 0..100. При любой ошибке возвращает 0.
     */
    fun measure(durationMs: Int = 1500): Float {
        val rate = 48_000
        val minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT)
        if (minBuffer <= 0) return 0f

        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, minBuffer * 2)
        }.getOrNull() ?: return 0f
        if (record.state != AudioRecord.STATE_INITIALIZED) { record.release(); return 0f }

        // minBuffer is in bytes and each float sample takes 4, so one chunk holds one minimum
        // buffer of samples.
        val chunk = FloatArray(minBuffer / 4)
        return try {
            record.startRecording()
            var sum = 0.0
            var count = 0L
            val deadline = System.currentTimeMillis() + durationMs
            while (System.currentTimeMillis() < deadline) {
                val read = record.read(chunk, 0, chunk.size, AudioRecord.READ_BLOCKING)
                // Negative results are error codes, and neither they nor empty reads add to the
                // sums.
                if (read <= 0) continue
                for (i in 0 until read) sum += chunk[i].toDouble() * chunk[i]
                count += read
            }
            // This return still runs the finally block, so the recorder is released.
            if (count == 0L) return 0f
            val rms = sqrt(sum / count)
            // Example: RMS 0.001 gives -60 dBFS and maps to 40, and RMS 0.01 gives -40 dBFS and
            // maps to 60. Near-silence takes -120 and clamps to 0.
            val dbfs = if (rms > 1e-9) 20.0 * Math.log10(rms) else -120.0
            // Ноль шкалы соответствует -100 дБFS
            (dbfs + 100.0).coerceIn(0.0, 100.0).toFloat()
        } catch (e: Exception) {
            0f
        } finally {
            // Each cleanup call is guarded on its own so that a throwing stop, as when recording
            // never started, does not skip release.
            runCatching { record.stop() }
            runCatching { record.release() }
        }
    }
}
