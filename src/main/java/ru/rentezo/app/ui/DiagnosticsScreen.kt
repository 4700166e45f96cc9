/*
 * Builds a diagnostics screen from the HearingState passed in: a text report of this phone's audio
 * that can be copied or sent, a processing self-test, a switch for the reliable transport and a
 * trial run of it. The screen keeps one remembered state holder for each result and each "in
 * progress" flag, and hands those holders, together with a main-dispatcher scope, to the helpers
 * that build the button handlers. Each button is disabled while its own flag is true. Below the
 * buttons the screen shows whatever those holders contain.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import ru.rentezo.app.Prefs
import ru.rentezo.app.audio.DeviceReports
import ru.rentezo.app.audio.HearingState
import ru.rentezo.app.audio.SelfTestReport
import ru.rentezo.app.update.DiagSender

/**
 * Диагностика: отчёт о звуке этого телефона (копировать, отправить), самопроверка обработки,
 * переключатель надёжного режима и его пробный прогон.
 */
@Composable
fun DiagnosticsScreen(state: HearingState) {
    val context = LocalContext.current
    // The application context, not the activity, is handed to the toggle and probe helpers; it
    // lives as long as the process.
    val appContext = context.applicationContext
    val clipboard = LocalClipboardManager.current
    // Итоги фоновой работы пишутся в состояние на главном потоке, какой бы диспетчер ни дала
    // композиция.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }

    // Отчёт собирается заново при каждом новом состоянии, так что диагноз следует за ним.
    val report = DeviceReports.collect(context, state, Prefs.installId)
    // Computed once per composition and shared by the card and the copy action, so the copied text
    // is exactly the text shown.
    val text = report.toText()

    // The holders survive recomposition but not leaving the screen; on return each starts again
    // empty or false.
    val sending = remember { mutableStateOf(false) }
    val sendFailed = remember { mutableStateOf(false) }
    val sentCode = remember { mutableStateOf<String?>(null) }
    val testRunning = remember { mutableStateOf(false) }
    val testFailed = remember { mutableStateOf(false) }
    val testReport = remember { mutableStateOf<SelfTestReport?>(null) }
    // Read from Prefs only once, on entering composition; the switch shows this holder, not Prefs.
    val reliable = remember { mutableStateOf(Prefs.reliableTransport) }
    val probing = remember { mutableStateOf(false) }
    val probe = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Диагностика", style = MaterialTheme.typography.headlineMedium)
        // ReportText returns the content, which is invoked with the Card's ColumnScope receiver.
        Card(modifier = Modifier.fillMaxWidth()) { ReportText(text)(this) }
        OutlinedButton(
            onClick = CopyReportAction(clipboard, text),
            modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
        ) { Text("Скопировать отчёт") }
        // Without DiagSender the send button and both of its messages are left out, and copying is
        // the only way to share the report.
        if (DiagSender.available) {
            Button(
                onClick = ReportSendAction(scope, sending, sendFailed, sentCode, report),
                modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
                enabled = !sending.value,
            ) { ReportSendLabel(sending)(this) }
            // A non-null code means the last send succeeded; the code is shown for the user to
            // quote.
            sentCode.value?.let {
                Text("Отчёт отправлен. Код: $it — назовите его в письме поддержке.")
            }
            if (sendFailed.value) {
                Text("Не удалось отправить отчёт. Проверьте интернет или скопируйте отчёт и пришлите его сами.")
            }
        }

        Text("Самопроверка обработки", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(
            onClick = SelfTestStart(scope, testRunning, testFailed, testReport, sampleRate = state.sampleRate),
            modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
            enabled = !testRunning.value,
        ) { SelfTestButtonLabel(testRunning) }
        // Results are shown only once the helper has stored a report.
        testReport.value?.let { SelfTestResult(it) }
        if (testFailed.value) Text("Самопроверка не удалась: ядро обработки не ответило.")

        Text("Надёжный режим", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Звук через AudioRecord — медленнее, но работает там, где быстрый путь молчит",
                modifier = Modifier.weight(1f),
            )
            // The toggle helper gets the new checked value and the holder that drives this switch.
            Switch(
                checked = reliable.value,
                onCheckedChange = ReliableTransportToggle(appContext, reliable),
            )
        }
        // Disabled while a probe runs, so only one trial run is in flight at a time.
        OutlinedButton(
            onClick = ProbeStarter(scope, probing, probe, appContext),
            modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
            enabled = !probing.value,
        ) { ProbeButtonLabel(probing)(this) }
        // The probe's text result, shown under the button once it is set.
        probe.value?.let { Text(it) }
    }
}

/** Итог самопроверки: по строке на полосу (измерено/ожидалось при 40, 65 и 95 дБ) и общие цифры. */
@Composable
private fun SelfTestResult(r: SelfTestReport) {
    // Shows one line for each frequency band, then the overall error figures and the pass verdict.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Полоса: 40 / 65 / 95 дБ, измерено/ожидалось", style = MaterialTheme.typography.labelMedium)
        r.rows.forEach { row ->
            Text("${row.label} Гц: " + row.levels.joinToString("   ") { it.label })
        }
        // Figures are printed to one decimal, for example 2.345 dB shows as "2.3 дБ".
        Text("Наибольшая ошибка усиления: %.1f дБ".format(r.worstErrorDb))
        Text("Кроссовер: отклонение %.1f дБ".format(r.crossoverDeviationDb))
        Text("Перебег лимитера: %.1f дБ".format(r.limiterOvershootDb))
        Text("Шумоподавление: %.1f дБ на шуме, %.1f дБ на речи".format(r.noiseOnSteadyDb, r.noiseOnSpeechDb))
        Text(
            if (r.passed) "Проверка пройдена" else "Проверка не пройдена",
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
