package ru.rentezo.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentezo.app.audio.SelfTest
import ru.rentezo.app.audio.SelfTestReport

/**
 * Запускает самопроверку обработки в фоне и по её итогу показывает отчёт
 * либо отмечает неудачу.
 */
internal class SelfTestStart(
    private val scope: CoroutineScope,
    private val running: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val report: MutableState<SelfTestReport?>,
    private val sampleRate: Int
) : () -> Unit {
    override fun invoke() {
        running.value = true
        // Cleared before launch so an earlier failure is not shown during this run.
        failed.value = false
        // Сбрасываем предыдущий отчёт на время прогона.
        report.value = null
        scope.launch {
            val result = runCatching {
                // A non-positive sample rate falls back to 48000 Hz.
                val rate = if (sampleRate > 0) sampleRate.toFloat() else 48000f
                // Measured on Dispatchers.Default, off the scope's own dispatcher.
                withContext(Dispatchers.Default) { SelfTest.run(rate) }
            }.getOrNull()
            // Пустой отчёт считается такой же неудачей, как и исключение.
            val measured = result != null && result.rows.isNotEmpty()
            if (measured) report.value = result else failed.value = true
            // Cleared only after the outcome is stored, on both paths.
            running.value = false
        }
    }
}
