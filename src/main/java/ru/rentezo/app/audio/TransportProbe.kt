/*
 * Runs a blocking three-second trial of the Java audio transport with the native core muted, then
 * turns the HearingEngine block count and input peak into a message for the user. A call holds its
 * thread for the whole window.
 */
package ru.rentezo.app.audio

import android.content.Context
import android.os.SystemClock

/**
 * Пробный трёхсекундный прогон надёжного режима при заглушенном ядре: считает, сколько блоков
 * прошло за это время, и смотрит пик на входе микрофона.
 */
object TransportProbe {
    private const val DURATION_MS = 3000L
    private const val STEP_MS = 100L
    private const val ENOUGH_BLOCKS = 5

    fun run(context: Context): String {
        if (JavaTransport.isRunning) return "Надёжный режим уже работает."
        val before = HearingEngine.blocksNow()
        NativeBridge.nativeSetMuted(true)
        if (!JavaTransport.start(context)) {
            // Unmuting here keeps a failed start from leaving the native core silenced.
            NativeBridge.nativeSetMuted(false)
            return "Не удалось открыть микрофон или выход. Надёжный режим на этом телефоне не поможет — причина не в способе работы со звуком."
        }
        val endAt = SystemClock.elapsedRealtime() + DURATION_MS
        while (SystemClock.elapsedRealtime() < endAt) {
            // runCatching swallows an interrupt, so the wait still lasts until endAt instead of
            // ending early.
            runCatching { Thread.sleep(STEP_MS) }
        }
        // Subtracting before counts only the blocks produced during this window.
        val blocks = HearingEngine.blocksNow() - before
        val peak = HearingEngine.inputPeakNow()
        JavaTransport.stop()
        NativeBridge.nativeSetMuted(false)

        return when {
            // Fewer than five blocks in three seconds counts as a stalled transport. A peak at or
            // below -110 dBFS counts as a silent microphone.
            blocks < ENOUGH_BLOCKS ->
                "Блоки не идут ($blocks за три секунды). Надёжный режим на этом телефоне тоже не работает — пришлите диагностику."
            peak <= -110f ->
                "Блоки идут ($blocks), но микрофон молчит. Проверьте, не занят ли он другим приложением, и что разрешение выдано."
            else ->
                "Работает: за три секунды прошло $blocks блоков, микрофон слышит " +
                    String.format(
                        "(%.0f дБFS). Можно включать надёжный режим.",
                        peak,
                    )
        }
    }
}
