package ru.rentezo.app.fitting

/**
 * NAL-R prescription. Per band:
 *
 *   gain(f) = 0.31·H(f) + 0.05·(H500 + H1000 + H2000) + K(f)
 *
 * where H is the hearing threshold and K(f) is a fixed per-frequency correction.
 */
object NalR {

    // K constants for our 7-band grid (250, 500, 1k, 2k, 4k, 6k, 8k Hz).
    private val K = floatArrayOf(-17f, -8f, 1f, -1f, -2f, -2f, -2f)

    fun gains(thresholds: List<Float>): List<Float> {
        // Indices 1–3 are 500, 1k and 2k Hz; thresholds 40, 50, 60 add 7.5 dB everywhere.
        val pure = (thresholds[1] + thresholds[2] + thresholds[3]) * 0.05f
        return thresholds.mapIndexed { i, h -> 0.31f * h + pure + K[i] }
    }
}
