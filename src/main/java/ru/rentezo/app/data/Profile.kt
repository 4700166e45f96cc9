package ru.rentezo.app.data

import ru.rentezo.app.fitting.Formula
import ru.rentezo.app.fitting.Hearing

/**
 * Аудиограмма обоих ушей и выбранная формула усиления.
 *
 * @property measuredAt время измерения.
 */
data class Profile(
    val hearing: Hearing = Hearing(),
    val formula: Formula = Formula.FIG6,
    val measuredAt: Long = 0L,
) {
    /**
     * Derived from hearing each time. It is not written to JSON.
     */
    val hasAudiogram: Boolean get() = !hearing.isEmpty
}
