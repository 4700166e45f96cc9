/*
 * Renders the About screen: title, tagline, build version, an update-check button and a shared
 * disclaimer block. AboutScreen keeps no state of its own. The caller supplies updateStage and
 * onCheckUpdates, and the button label and enabled state are recomputed from updateStage on each
 * recomposition.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.rentezo.app.BuildConfig
import ru.rentezo.app.safety.Consent
import ru.rentezo.app.update.UpdateStage

/**
 * О программе — честно о том, что приложение НЕ является медизделием, и куда
 * обращаться, если оно не помогло.
 */
@Composable
fun AboutScreen(
    onCheckUpdates: () -> Unit = {},
    updateStage: UpdateStage = UpdateStage.IDLE,
) {
    // verticalScroll comes before padding, so the 20dp padding scrolls with the content; the 12dp
    // spacing also applies between the Texts that NotAMedicalDevice emits.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Слух+", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Личный усилитель звука",
            style = MaterialTheme.typography.titleMedium,
        )
        // Both values come from BuildConfig, so a build with VERSION_NAME 1.4 and VERSION_CODE 14
        // shows "Версия 1.4 (14)".
        Text(
            "Версия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only CHECKING counts as busy; every other stage, including the IDLE default, leaves the
        // button enabled.
        val checking = updateStage == UpdateStage.CHECKING
        // heightIn sets only a lower bound of MinTouch, so larger text can still make the button
        // taller.
        OutlinedButton(
            onClick = onCheckUpdates,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = MinTouch),
            enabled = !checking,
        ) {
            Text(if (checking) "Проверяю…" else "Проверить обновления")
        }
        NotAMedicalDevice()
    }
}

/** Чем приложение не является и когда идти к врачу — в «О программе» и при первом запуске. */
@Composable
internal fun NotAMedicalDevice() {
    // These Texts have no wrapping layout, so they are placed by whatever layout calls this
    // function.
    Text(
        "Чем это не является",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Это не медицинское изделие и не слуховой аппарат. Приложение не лечит " +
            "и не заменяет подбор аппарата у сурдолога. Настройка строится по " +
            "опубликованным прескриптивным формулам, но выполняется на " +
            "непроверенных наушниках и микрофоне телефона — то есть заведомо " +
            "грубее клинической.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        "Когда идти к врачу",
        style = MaterialTheme.typography.titleMedium,
    )
    // One bullet per entry of Consent.redFlags, in list order; an empty list leaves only the
    // heading.
    Consent.redFlags.forEach { flag ->
        Text("• $flag", style = MaterialTheme.typography.bodyMedium)
    }
    Text(
        "Внезапная потеря слуха, особенно на одном ухе, лечится в первые дни. " +
            "Приложение в этом случае только отнимет время.",
        style = MaterialTheme.typography.bodyMedium,
    )
}
