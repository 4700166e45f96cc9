package ru.rentezo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** SKELETON — filled by the hearing test issue. */
@Composable
fun AudiometryScreen(onDone: () -> Unit) {
    Text("Тест слуха")
}
