package ru.rentezo.app.fitting

/**
 * Трёхпозиционный ручной тон настройщика.
 *
 * Три полосы: LOW/MID/HIGH, каждая раскидывается на свой диапазон
 * бинов (см. Presets.apply). Пресет добавляет к этому собственную дельту.
 *
 * Все значения в dB.
 */
data class Tone(
    val lowDb: Float = 0f,
    val midDb: Float = 0f,
    val highDb: Float = 0f,
)
