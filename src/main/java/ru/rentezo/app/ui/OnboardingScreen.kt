package ru.rentezo.app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** SKELETON — filled by the Home issue. */
@Composable
fun OnboardingScreen(onStart: () -> Unit) {
    Button(onClick = onStart) { Text("Начать") }
}
