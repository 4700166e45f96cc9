/*
 * Shows the gain fitting for the stored hearing profile, or only a prompt to take the hearing test
 * when the profile has no audiogram. The profile is loaded once into Compose state. Picking a
 * formula chip updates that state, saves the profile, pushes freshly built parameters to the audio
 * engine and refreshes the service notification. GainTable then recomputes each ear's per-band
 * prescription from the selected formula and the MPO value in Prefs on every recomposition.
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
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.rentezo.app.Prefs
import ru.rentezo.app.audio.HearingEngine
import ru.rentezo.app.audio.HearingService
import ru.rentezo.app.data.Profile
import ru.rentezo.app.data.ProfileStore
import ru.rentezo.app.fitting.Formula
import ru.rentezo.app.fitting.Params
import ru.rentezo.app.fitting.Prescription

/** Вкладка «Подбор» — чисто расчёт: аудиограмма, формула с объяснением, таблица результата. */
@Composable
fun FittingScreen(onOpenTest: () -> Unit) {
    val ctx = LocalContext.current
    // The profile is read once and kept by remember without keys, so a save made elsewhere shows
    // up only after this screen leaves composition and is composed again.
    var profile by remember { mutableStateOf(ProfileStore.load(ctx)) }
    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Подбор усиления", style = MaterialTheme.typography.headlineMedium)

        if (!profile.hasAudiogram) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                Text("Подбор не задан — применяется универсальная кривая усиления для речи в «Наушниках» "
                    + "(по выборке аудиограмм: ослабленные низкие, усиленный диапазон речи). "
                    + "Если в наушниках тихо — обработка отключена на этапе калибровки или звонка с аппаратом. "
                    + "Для точного подбора пройдите тест слуха.",
                    Modifier.padding(16.dp), style = MaterialTheme.typography.bodyLarge)
            }
            Button(onOpenTest, Modifier.fillMaxWidth().heightIn(min = MinTouch),
                content = { Text("Пройти тест слуха") })
            // Leaving the Column lambda early means none of the audiogram, formula or table
            // sections below are composed while no audiogram exists.
            return@Column
        }

        // Аудиограмма — сверху
        AudiogramView(profile.hearing)
        // Summarises the right ear first and then the left, each as severity followed by shape.
        Text(
            "${profile.hearing.right.severity()}, ${profile.hearing.right.shape()} — правое; " +
            "${profile.hearing.left.severity()}, ${profile.hearing.left.shape()} — левое.",
            style = MaterialTheme.typography.bodyMedium
        )

        // Выбор формулы
        Text("Формула подбора", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each chip's click does four things in order: it replaces the state copy so the chip
            // selection and table recompose, saves the profile, rebuilds engine params from Prefs
            // and updates the notification. Prefs.buildParams receives no argument, so the new
            // formula reaches it only through what Prefs reads.
            Formula.entries.forEach { f ->
                FilterChip(selected = f == profile.formula,
                    onClick = {
                        profile = profile.copy(formula = f)
                        ProfileStore.save(ctx, profile)
                        HearingEngine.setParams(Prefs.buildParams())
                        HearingService.syncNotification()
                    },
                    label = { Text(f.title) },
                    modifier = Modifier.heightIn(min = 48.dp))
            }
        }
        // The hint text always follows the currently selected formula, so it changes together with
        // the chip selection.
        Text(profile.formula.hint, style = MaterialTheme.typography.bodyMedium)

        // Таблица результата
        Text("Что получилось", style = MaterialTheme.typography.titleMedium)
        GainTable(profile.formula, profile)

        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
            Text("Компрессия: тихие звуки — с полным усилением, громкие — сжимаются выше 70 дБ. "
                + "Потолок Out 9 — как у CIC-аппарата; одна общая ручка ПРОМКОМП.",
                Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
        }

        OutlinedButton(onOpenTest, Modifier.fillMaxWidth().heightIn(min = MinTouch),
            content = { Text("Повторить тест слуха") })
    }
}

@Composable
private fun GainTable(formula: Formula, profile: Profile) {
    // Both ears are computed against the same MPO ceiling, read fresh on each recomposition.
    val mpo = Prefs.mpoSpl
    val right = Prescription.bands(formula, profile.hearing.right, mpo)
    val left = Prescription.bands(formula, profile.hearing.left, mpo)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("Частота", style = MaterialTheme.typography.bodyMedium)
        Text("прав. / лев., тихое → громкое", style = MaterialTheme.typography.bodyMedium)
    }
    // Each row indexes both band lists and CENTER_LABELS by i, so all three need at least
    // Params.BANDS entries. For example, gains of 12.4 and 8.6 dB with a cr1 of 1.83 print as
    // "+12/+9 дБ, сжатие 1.8". The compression ratio shown comes from the right ear only.
    for (i in 0 until Params.BANDS) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${Params.CENTER_LABELS[i]} Гц", style = MaterialTheme.typography.bodyMedium)
            Text("%+.0f/%+.0f дБ, сжатие %.1f".format(right[i].gainLowDb, left[i].gainLowDb, right[i].cr1),
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}
