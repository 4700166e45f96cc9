/*
 * Builds the first-launch screen as one scrolling column: the app name, a subtitle, a sentence on
 * how sound is amplified, the NotAMedicalDevice notice, and a start button that hands control back
 * to the caller through onStart. The screen keeps no state of its own apart from the scroll
 * position.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Первый запуск: что это за приложение и чем оно не является ([NotAMedicalDevice]).
 * Кнопка — согласие с этим текстом ([onStart]).
 */
@Composable
fun OnboardingScreen(onStart: () -> Unit) {
    // Padding comes after verticalScroll, so the 20 dp margin is part of the scrolled content.
    // spacedBy puts 12 dp between each pair of children.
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
        Text(
            "Телефон слушает своим микрофоном и усиливает звук в наушники — " +
                "громче там, где слух слабее.",
            style = MaterialTheme.typography.bodyLarge,
        )
        NotAMedicalDevice()
        // Each tap calls onStart. The button spans the full width and is never shorter than
        // MinTouch.
        Button(
            onClick = onStart,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = MinTouch),
        ) { Text("Начать") }
    }
}
