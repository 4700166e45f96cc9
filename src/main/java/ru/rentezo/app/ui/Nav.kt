package ru.rentezo.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Навигация — простой стек экранов. Системный жест «Назад» возвращает
 * на предыдущий экран стека.
 */
@Composable
fun rememberNavStack(initial: Screen): NavStack {
    // Remembered, so recompositions keep the same stack and its screens.
    val stack = remember { NavStack(initial) }
    // Включён, только когда есть куда возвращаться.
    BackHandler(enabled = stack.entries.size > 1) { stack.pop() }
    return stack
}
