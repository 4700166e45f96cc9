/*
 * Composes the main screen from the HearingState passed in. Start and stop go through
 * HearingService; on a POOR route a Bluetooth warning dialog comes first until the user confirms
 * it, and pendingRun shows "Включаю…" between the tap and the first running state. While the fast
 * transport runs, a LaunchedEffect polls the newest state every 500 ms and asks TransportPlan
 * whether to offer the reliable transport; accepting writes Prefs and restarts the service.
 * SoundSettings writes each change to Prefs and then pushes freshly built params to the engine and
 * the notification.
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.rentezo.app.BuildConfig
import ru.rentezo.app.Prefs
import ru.rentezo.app.audio.HearingEngine
import ru.rentezo.app.audio.HearingService
import ru.rentezo.app.audio.HearingState
import ru.rentezo.app.audio.RouteQuality
import ru.rentezo.app.audio.TRANSPORT_FAST
import ru.rentezo.app.audio.TransportPlan
import ru.rentezo.app.fitting.Preset
import ru.rentezo.app.update.UpdateProgress
import ru.rentezo.app.update.UpdateStage
import ru.rentezo.app.update.Updater

/**
 * Главная: включение усилителя, пауза, звук под ситуацию, предложения надёжного режима
 * и обновления, переходы на остальные экраны.
 *
 * Неизменные кусочки (подписи кнопок, текст диалога про Bluetooth) берутся из
 * [ComposableSingletonsHomeScreen], поэтому все остальные лямбды здесь что-то захватывают.
 */
@Composable
fun HomeScreen(
    state: HearingState,
    onSettings: () -> Unit,
    onDiagnostics: () -> Unit,
    onAbout: () -> Unit,
    latest: Updater.Latest?,
    progress: UpdateProgress,
    onInstallUpdate: (Updater.Latest) -> Unit = ignoreUpdate,
) {
    // Used for the service start, stop and restart calls, which all need a Context.
    val context = LocalContext.current
    // True while the Bluetooth warning dialog is open; the dialog actions close it.
    val askBluetooth = remember { mutableStateOf(false) }
    // Старт запрошен, служба ещё не сообщила, что работает.
    val pendingRun = remember { mutableStateOf(false) }
    // Keyed on state.running, so this runs only when that value changes; a false value leaves
    // pendingRun as it is.
    LaunchedEffect(state.running) { if (state.running) pendingRun.value = false }

    // Судья быстрого пути: раз в полсекунды, пока он работает и надёжный режим ещё не предлагали.
    val current by rememberUpdatedState(state)
    var offerReliable by remember { mutableStateOf(false) }
    // Restarts when running or the transport changes, which resets sinceStartMs to 0; after four
    // ticks it reads 2000.
    LaunchedEffect(state.running, state.transport) {
        var sinceStartMs = 0L
        // The loop ends once the service stops, the transport is no longer fast, the offer was
        // already shown in an earlier session, or it has just been raised.
        while (current.running && current.transport == TRANSPORT_FAST &&
            !Prefs.reliableOffered && !offerReliable
        ) {
            delay(500)
            sinceStartMs += 500
            // Once this returns true the loop condition fails, so the offer stays raised; only the
            // card's buttons clear it.
            offerReliable = TransportPlan.fastPathFailing(
                current.transport, current.callbackCount, current.starvedCallbacks, sinceStartMs,
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Слух+", style = MaterialTheme.typography.headlineMedium)

        // Обновление — только если найденная версия новее установленной.
        latest?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }?.let { update ->
            UpdateOffer(update, progress, onInstallUpdate)
        }

        // Shows the status line for the current state and the pending flag; the precedence is in
        // statusText.
        Text(statusText(state, pendingRun.value), style = MaterialTheme.typography.titleMedium)
        Button(
            onClick = {
                when {
                    // This state is the one captured at this composition, so a tap acts on the
                    // state the user sees.
                    state.running -> HearingService.stop(context)
                    // Bluetooth запаздывает: сначала честно предупреждаем.
                    state.route.quality == RouteQuality.POOR && !Prefs.bluetoothConfirmed ->
                        askBluetooth.value = true
                    else -> {
                        // Set before the start call so the status shows "Включаю…" right away
                        // instead of "Выключено".
                        pendingRun.value = true
                        HearingService.start(context)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
            enabled = state.running || state.route.canStart,
            content = if (state.running) {
                ComposableSingletonsHomeScreen.turnOffLabel.asContent()
            } else {
                ComposableSingletonsHomeScreen.turnOnLabel.asContent()
            },
        )
        if (state.running) {
            OutlinedButton(
                onClick = { HearingEngine.setPaused(!state.paused) },
                modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
            ) { Text(if (state.paused) "Продолжить" else "Пауза") }
        }

        if (offerReliable) {
            // Ответ любой — больше не предлагаем.
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Звук на этом телефоне идёт с перебоями. Надёжный режим даёт чуть " +
                            "большую задержку, зато без щелчков и пропаданий.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Marks the offer as answered, then switches to the reliable transport and
                    // restarts the amplifier.
                    Button(
                        onClick = {
                            Prefs.reliableOffered = true; offerReliable = false
                            Prefs.reliableTransport = true
                            HearingService.restart(context)
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
                        content = ComposableSingletonsHomeScreen.reliableModeLabel.asContent(),
                    )
                    // Declining only marks the offer as answered; the transport stays as it is.
                    TextButton(
                        onClick = { Prefs.reliableOffered = true; offerReliable = false },
                        modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
                        content = ComposableSingletonsHomeScreen.notNowLabel.asContent(),
                    )
                }
            }
        }

        SoundSettings()

        NavButton("Подбор усиления", onSettings)
        NavButton("Диагностика", onDiagnostics)
        NavButton("О программе", onAbout)
    }

    // Closing the dialog outside it and tapping Cancel use the same action, so both only close it.
    if (askBluetooth.value) {
        AlertDialog(
            onDismissRequest = DismissBluetoothAction(askBluetooth),
            confirmButton = {
                TextButton(
                    onClick = ConfirmBluetoothAction(context, askBluetooth, pendingRun),
                    content = ComposableSingletonsHomeScreen.turnOnAnywayLabel.asContent(),
                )
            },
            dismissButton = {
                TextButton(
                    onClick = DismissBluetoothAction(askBluetooth),
                    content = ComposableSingletonsHomeScreen.cancelLabel.asContent(),
                )
            },
            title = ComposableSingletonsHomeScreen.bluetoothWarningTitle.asContent(),
            text = ComposableSingletonsHomeScreen.bluetoothWarningText.asContent(),
        )
    }
}

/**
 * Готовая лямбда из [ComposableSingletonsHomeScreen] как содержимое кнопки или диалога.
 * Приведение через параметр типа: явное `as` к функциональному типу сверяет арность, а у
 * лямбды Compose она не та, хотя нужный Function3/Function2 она реализует.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.asContent(): T = this as T

/** Что с усилителем сейчас и, если он не может включиться, — почему. */
private fun statusText(state: HearingState, pending: Boolean): String = when {
    // The order matters: running is checked before pending, so a stale pending flag never hides
    // "Работает". FORBIDDEN is checked before canStart, which is also false for it; otherwise the
    // speaker case would get the generic text.
    state.running && state.paused -> "На паузе · ${state.route.name}"
    state.running -> "Работает · ${state.route.name}"
    pending -> "Включаю…"
    state.route.quality == RouteQuality.FORBIDDEN ->
        "Подключите наушники: через динамик телефона усилитель не включается — будет свист."
    !state.route.canStart -> "Некуда выводить звук — подключите наушники."
    else -> "Выключено · ${state.route.name}"
}

/** Найдено обновление: версия, кнопка с состоянием загрузки и полоса прогресса. */
@Composable
private fun UpdateOffer(latest: Updater.Latest, progress: UpdateProgress, onInstall: (Updater.Latest) -> Unit) {
    // The progress bar is shown only while the download runs.
    val downloading = progress.stage == UpdateStage.DOWNLOADING
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Вышла версия ${latest.versionName}", style = MaterialTheme.typography.bodyLarge)
            // The fraction is passed as a lambda, read when the indicator draws.
            if (downloading) LinearProgressIndicator(progress = { progress.fraction }, modifier = Modifier.fillMaxWidth())
            // The label depends on whether the download is ready, still running or not started.
            Button(
                onClick = InstallUpdateAction(onInstall, latest),
                modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
            ) { UpdateButtonLabel(progress.stage == UpdateStage.READY, downloading, progress) }
        }
    }
}

/**
 * Звук: громкость, баланс, ситуация, тон, шумоподавление, потолок. Каждое изменение
 * сохраняется и сразу применяется — так же, как формула на экране подбора.
 */
@Composable
private fun SoundSettings() {
    // Rebuilds the whole parameter set from Prefs, so each handler below writes Prefs first and
    // calls apply last; otherwise the engine would get the old value.
    fun apply() {
        HearingEngine.setParams(Prefs.buildParams())
        HearingService.syncNotification()
    }
    // Each value is read from Prefs once, when the section enters composition; after that the
    // local state drives the controls.
    var gain by remember { mutableStateOf(Prefs.gainDb) }
    var balance by remember { mutableStateOf(Prefs.balanceDb) }
    var preset by remember { mutableStateOf(Prefs.preset) }
    var tone by remember { mutableStateOf(Prefs.tone) }
    var noise by remember { mutableStateOf(Prefs.noiseReduction) }
    var mpo by remember { mutableStateOf(Prefs.mpoSpl) }

    Text("Звук", style = MaterialTheme.typography.titleMedium)
    SettingSlider("Громкость", "%+.0f дБ".format(gain), gain, Prefs.GAIN_MIN..Prefs.GAIN_MAX) {
        gain = it; Prefs.gainDb = it; apply()
    }
    // The range is symmetric around zero, so 0 means equal level in both ears.
    SettingSlider("Баланс", balanceText(balance), balance, -Prefs.BALANCE_MAX..Prefs.BALANCE_MAX) {
        balance = it; Prefs.balanceDb = it; apply()
    }

    Text("Где вы", style = MaterialTheme.typography.titleMedium)
    // Lays the presets out two per row; for example five presets give rows of 2, 2 and 1.
    Preset.entries.chunked(2).forEach { pair ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pair.forEach { p ->
                FilterChip(
                    selected = p == preset,
                    onClick = { preset = p; Prefs.preset = p; apply() },
                    label = { Text(p.title) },
                    modifier = Modifier.heightIn(min = 48.dp),
                )
            }
        }
    }
    // The hint follows the selected preset and changes as soon as another chip is picked.
    Text(preset.hint, style = MaterialTheme.typography.bodyMedium)

    Text("Тон", style = MaterialTheme.typography.titleMedium)
    val toneRange = -Prefs.TONE_MAX..Prefs.TONE_MAX
    // The tone holds three bands, and each slider replaces only its own band through copy before
    // the whole tone is written back to Prefs.
    SettingSlider("Низкие", "%+.0f дБ".format(tone.lowDb), tone.lowDb, toneRange) {
        tone = tone.copy(lowDb = it); Prefs.tone = tone; apply()
    }
    SettingSlider("Средние", "%+.0f дБ".format(tone.midDb), tone.midDb, toneRange) {
        tone = tone.copy(midDb = it); Prefs.tone = tone; apply()
    }
    SettingSlider("Высокие", "%+.0f дБ".format(tone.highDb), tone.highDb, toneRange) {
        tone = tone.copy(highDb = it); Prefs.tone = tone; apply()
    }

    // The whole row is the toggle target, so a tap anywhere on it flips the setting and TalkBack
    // reads it as one switch.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch).toggleable(
            value = noise,
            role = Role.Switch,
            onValueChange = { noise = it; Prefs.noiseReduction = it; apply() },
        ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Шумоподавление", style = MaterialTheme.typography.bodyLarge)
        // A null onCheckedChange leaves the Switch display-only; the row handles the tap, so one
        // tap cannot toggle twice.
        Switch(checked = noise, onCheckedChange = null)
    }

    // The upper output limit, in dB, within the MPO range that Prefs defines.
    SettingSlider("Потолок громкости", "%.0f дБ".format(mpo), mpo, Prefs.MPO_MIN..Prefs.MPO_MAX) {
        mpo = it; Prefs.mpoSpl = it; apply()
    }
}

/**
 * Values within ±0.5 dB count as even; for example 0.3 gives "поровну", and -3 gives "левее на 3
 * дБ".
 */
private fun balanceText(db: Float): String = when {
    db > 0.5f -> "правее на %.0f дБ".format(db)
    db < -0.5f -> "левее на %.0f дБ".format(-db)
    else -> "поровну"
}

/** Ползунок с шагом 1 дБ; подпись — и для глаз, и для TalkBack. */
@Composable
private fun SettingSlider(
    label: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    Column {
        Text("$label: $valueText", style = MaterialTheme.typography.bodyLarge)
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            steps = (range.endInclusive - range.start).toInt() - 1,
            modifier = Modifier.heightIn(min = MinTouch).semantics { contentDescription = label },
        )
    }
}

@Composable
private fun NavButton(label: String, onClick: () -> Unit) {
    // Same full width and minimum touch height as the other buttons on this screen.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch)) {
        Text(label)
    }
}
