package ru.rentezo.app.fitting

/**
 * Параметры компрессора по одной частоте.
 */
data class BandParams(
    val gainLowDb: Float = 0f,
    val tkSpl: Float = 45f,
    val cr1: Float = 1f,
    val cr2: Float = 1f,
    /** Ограничение усиления, дБ. */
    val maxGainDb: Float = 40f,
    /** Болевой порог (Bolt), дБ SPL. Усиленный сигнал не должен его превышать. */
    val boltSpl: Float = 100f,
)
