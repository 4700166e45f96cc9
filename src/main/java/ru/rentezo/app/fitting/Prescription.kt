/*
 * Turns an audiogram into per-band compressor settings chosen by formula. FIG6 derives two ratios
 * from gains at three input levels, while NAL-R and half-gain give one gain per band, which
 * fromSingleGain turns into a single ratio. Every band shares the 40 dB SPL knee, the 35 dB cap
 * and the given MPO.
 */
package ru.rentezo.app.fitting

object Prescription {

    const val TK_SPL = 40f
    const val TK2_SPL = 65f
    private const val CR_MIN = 1f
    private const val CR_MAX = 4f
    const val MAX_GAIN_DB = 35f

    fun bands(
        formula: Formula,
        audiogram: Audiogram,
        mpoSpl: Float,
        micIsFarFromEar: Boolean = true
    ): List<BandParams> {
        val hl = audiogram.filled()
        return when (formula) {
            Formula.FIG6 -> fromThreePoints(hl, mpoSpl, micIsFarFromEar)
            Formula.NAL_R -> fromSingleGain(hl, NalR.gains(hl), mpoSpl, micIsFarFromEar)
            Formula.HALF_GAIN -> fromSingleGain(hl, HalfGain.gains(hl), mpoSpl, micIsFarFromEar)
        }
    }

    private fun fromThreePoints(
        hl: List<Float>,
        mpoSpl: Float,
        micIsFar: Boolean
    ): List<BandParams> = hl.mapIndexed { i, h ->
        val boost = consonantBoost(i, micIsFar)
        val g40 = Fig6.gain40(h) + boost
        val g65 = Fig6.gain65(h) + boost
        val g95 = Fig6.gain95(h) + boost
        BandParams(
            gainLowDb = minOf(g40, MAX_GAIN_DB),
            tkSpl = TK_SPL,
            cr1 = ratio(25f, g40, g65),
            cr2 = ratio(30f, g65, g95),
            maxGainDb = MAX_GAIN_DB,
            boltSpl = mpoSpl
        )
    }

    private fun fromSingleGain(
        hl: List<Float>,
        gains: List<Float>,
        mpoSpl: Float,
        micIsFar: Boolean
    ): List<BandParams> = hl.mapIndexed { i, h ->
        // The compression ratio grows with the threshold; the low-level gain is
        // raised so that the prescribed gain is reached 25 dB above the knee.
        val cr = (1f + h / 40f).coerceIn(1f, 3f)
        // For example, h = 40 gives cr = 2, which adds 12.5 dB, and that is removed again by 65 dB
        // SPL.
        val g40 = gains[i] + consonantBoost(i, micIsFar) + (1f - 1f / cr) * 25f
        BandParams(
            gainLowDb = minOf(g40, MAX_GAIN_DB),
            tkSpl = TK_SPL,
            cr1 = cr,
            cr2 = cr,
            maxGainDb = MAX_GAIN_DB,
            boltSpl = mpoSpl
        )
    }

    private fun ratio(inputRange: Float, gLow: Float, gHigh: Float): Float {
        val outRange = inputRange - (gLow - gHigh)
        // If gain falls by the whole input range or more, there is no output range, so the maximum
        // ratio is used instead of dividing by zero. For example, 20 dB of gain at 40 and 10 dB at
        // 65 gives 25/15 ≈ 1.67.
        if (outRange <= 0.1f) return CR_MAX
        return (inputRange / outRange).coerceIn(CR_MIN, CR_MAX)
    }

    /**
     * Bands 3 and 4 are 2 kHz and 4 kHz in CENTERS_HZ order.
     */
    private fun consonantBoost(band: Int, far: Boolean): Float =
        if (far && (band == 3 || band == 4)) 3f else 0f
}
