package ru.rentezo.app.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Стек навигации: текущий экран — вершина стека. Держит свои кадры в [androidx.compose.runtime.snapshots.SnapshotStateList]
 * (snapshot-список), чтобы Compose перерисовывал экран при `push`/`pop`.
 */
class NavStack(initial: Screen) {
    /**
     * Starts with one screen; no method here leaves it empty.
     */
    val entries: SnapshotStateList<Screen> = mutableStateListOf(initial)

    /** Текущий экран (вершина стека). */
    val current: Screen get() = entries.last()

    /** Перейти на новый экран — текущий останется в стеке, чтобы к нему можно было вернуться. */
    fun push(screen: Screen) { entries.add(screen) }

    /** Вернуться на предыдущий экран (если он есть). Возвращает true, если навигация произошла. */
    fun pop(): Boolean {
        // The root is never popped, so current never fails.
        if (entries.size <= 1) return false
        entries.removeAt(entries.lastIndex)
        return true
    }

    /** Сбросить стек до единственного корневого экрана. */
    fun reset(screen: Screen) {
        // Leaves exactly one screen, the given one.
        entries.clear(); entries.add(screen)
    }
}
