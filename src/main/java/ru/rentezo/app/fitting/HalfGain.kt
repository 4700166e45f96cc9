package ru.rentezo.app.fitting

/**
 * Правило половины потери слуха: усиление = 0.5 * порог, в каждой полосе.
 */
object HalfGain {
    /**
     * Thresholds of 40 and 60 dB HL give 20 and 30 dB.
     */
    fun gains(thresholds: List<Float>): List<Float> = thresholds.map { it * 0.5f }
}
