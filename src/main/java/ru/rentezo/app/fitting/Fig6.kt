package ru.rentezo.app.fitting

import kotlin.math.pow

/**
 * FIG6 — усиление в зависимости от порога слуха h (дБ HL)
 * для трёх уровней входного сигнала: 40, 65 и 95 дБ.
 */
object Fig6 {

    /** Усиление для громкого входа (95 дБ). */
    fun gain95(h: Float): Float = if (h <= 40f) 0f else (h - 40f).pow(1.4f) * 0.1f

    /** Усиление для тихого входа (40 дБ). */
    fun gain40(h: Float): Float = when {
        h <= 20f -> 0f
        // At h = 60 both this branch and the next give 40 dB, so the curve has no jump.
        h <= 60f -> h - 20f
        else -> 10f + h * 0.5f
    }

    /** Усиление для обычного входа (65 дБ). */
    fun gain65(h: Float): Float = when {
        h <= 20f -> 0f
        h <= 60f -> (h - 20f) * 0.6f
        else -> h * 0.8f - 23f
    }
}
