/*
 * Holds every DSP setting for both ears and packs it into one flat float array laid out purely by
 * position. toFloatArray writes the 15 globals directly, then calls writeBands once per side with
 * that side's start offset. Whatever reads the array must use the same order.
 */
package ru.rentezo.app.fitting

/**
 * Full DSP parameter set. [toFloatArray] flattens it into 15 global values
 * followed by the per-band blocks of the left and the right side.
 */
data class Params(
    // ---- pre/post gains ---------------------------------------------------
    val masterGainDb: Float = 0f,
    val balanceDb: Float = 0f,
    val muted: Boolean = false,
    val inputCalDb: Float = 120f,
    val outputCalDb: Float = 105f,
    val mpoSpl: Float = 95f,

    // ---- shaping globals --------------------------------------------------
    val highpassHz: Float = 100f,
    val attackMs: Float = 8f,
    val releaseFastMs: Float = 80f,
    val releaseSlowMs: Float = 1500f,
    val tk2Spl: Float = Prescription.TK2_SPL,
    val expanderThresholdSpl: Float = 32f,
    val expanderRatio: Float = 2f,
    val kneeDb: Float = 8f,
    val noiseReductionDb: Float = 0f,

    // ---- per-band params --------------------------------------------------
    val left: List<BandParams> = List(BANDS) { BandParams() },
    val right: List<BandParams> = List(BANDS) { BandParams() }
) {

    fun toFloatArray(): FloatArray {
        val out = FloatArray(FLOATS)
        out[0] = masterGainDb
        out[1] = balanceDb
        // The array holds only floats, so muted is stored as 1 or 0.
        out[2] = if (muted) 1f else 0f
        out[3] = inputCalDb
        out[4] = outputCalDb
        out[5] = mpoSpl
        out[6] = highpassHz
        out[7] = attackMs
        out[8] = releaseFastMs
        out[9] = releaseSlowMs
        out[10] = tk2Spl
        out[11] = expanderThresholdSpl
        out[12] = expanderRatio
        out[13] = kneeDb
        out[14] = noiseReductionDb
        writeBands(out, GLOBALS, left)
        // The right block starts after the left one, at 15 + 7·6 = 57, and ends at index 98, the
        // last of the 99 FLOATS.
        writeBands(out, GLOBALS + BANDS * PER_BAND, right)
        return out
    }

    private fun writeBands(out: FloatArray, offset: Int, bands: List<BandParams>) {
        for (i in 0 until BANDS) {
            // A short list is padded with default BandParams and entries past the seventh are
            // dropped, so the array length never depends on the list sizes.
            val p = bands.getOrElse(i) { BandParams() }
            val base = offset + i * PER_BAND
            out[base]     = p.gainLowDb
            out[base + 1] = p.tkSpl
            out[base + 2] = p.cr1
            out[base + 3] = p.cr2
            out[base + 4] = p.maxGainDb
            out[base + 5] = p.boltSpl
        }
    }

    companion object {
        const val BANDS = 7
        /**
         * 15 globals plus 6 values for each of 7 bands on two sides: 15 + 84 = 99.
         */
        const val FLOATS = 15 + BANDS * 6 * 2

        private const val PER_BAND = 6
        private const val GLOBALS = 15

        // Center frequencies of the equalizer bands.
        val CENTERS_HZ = floatArrayOf(250f, 500f, 1000f, 2000f, 4000f, 6000f, 8000f)
        val CENTER_LABELS = arrayOf("250", "500", "1к", "2к", "4к", "6к", "8к")
    }
}
