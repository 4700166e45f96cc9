/*
 * Builds the left and right band settings and the global processing parameters for a listening
 * situation. `build` looks up one `Delta` for the preset, copies its high-pass, release, expander
 * and noise-reduction values into `Params`, and runs both ears through `apply` with the same tone
 * and delta. Each band's gain, knee and ratios are adjusted in place of the base values, and every
 * band's `boltSpl` is replaced by the shared `mpoSpl`.
 */
package ru.rentezo.app.fitting

/**
 * Пресеты — поправки над базовыми полосами слева и справа.
 *
 * Каждый пресет задаёт дельту по полосам, сдвиг TK, множитель ratio,
 * HPF, времена отпускания, порог расширителя и шумоподавление.
 */
object Presets {

    /** Типичное усиление по полосам, dB. */
    private val TYPICAL_GAIN_LOW_DB = floatArrayOf(4f, 6f, 9f, 12f, 14f, 12f, 8f)

    /**
     * Band indices 0–1 take the low tone, 2–3 the mid tone, and every other index takes the high
     * tone through the `else` branch.
     */
    private val LOW_BANDS = 0..1
    private val MID_BANDS = 2..3
    private val HIGH_BANDS = 4..6

    /**
     * Every band gets the same knee, ratios and release values, and only the gain comes from the
     * table; the table has seven entries, so a `Params.BANDS` above seven would throw.
     */
    fun typicalBands(mpoSpl: Float): List<BandParams> =
        List(Params.BANDS) { i -> BandParams(TYPICAL_GAIN_LOW_DB[i], 40f, 1.8f, 2.5f, 35f, mpoSpl) }

    fun build(
        preset: Preset,
        tone: Tone,
        masterGainDb: Float,
        balanceDb: Float,
        mpoSpl: Float,
        left: List<BandParams>,
        right: List<BandParams>,
        noiseReduction: Boolean,
    ): Params {
        // When `noiseReduction` is false, the preset's noise-reduction value is dropped, but all
        // other delta fields still apply.
        val d = deltas(preset)
        return Params(
            masterGainDb = masterGainDb,
            balanceDb = balanceDb,
            mpoSpl = mpoSpl,
            highpassHz = d.highpassHz,
            releaseFastMs = d.releaseFastMs,
            releaseSlowMs = d.releaseSlowMs,
            expanderThresholdSpl = d.expanderThresholdSpl,
            noiseReductionDb = if (noiseReduction) d.noiseReductionDb else 0f,
            left = apply(left, tone, d, mpoSpl),
            right = apply(right, tone, d, mpoSpl),
        )
    }

    /**
     * Always returns exactly `Params.BANDS` entries, whatever the length of `base`.
     */
    private fun apply(
        base: List<BandParams>,
        tone: Tone,
        d: Delta,
        mpoSpl: Float,
    ): List<BandParams> = List(Params.BANDS) { i ->
        val b = base.getOrElse(i) { BandParams() }
        val toneDb = when (i) {
            in LOW_BANDS -> tone.lowDb
            in MID_BANDS -> tone.midDb
            else -> tone.highDb
        }
        // For example, with CROWD, band 2 at 9 dB gain and a mid tone of +2, the gain becomes 9 +
        // 2 + 0 = 11 dB, capped at `maxGainDb`. The knee becomes 40 + 3 = 43, and `cr1` 1.8
        // becomes 1 + 0.8 × 1.2 = 1.96.
        b.copy(
            gainLowDb = (b.gainLowDb + toneDb + d.bandDeltaDb[i]).coerceAtMost(b.maxGainDb),
            tkSpl = (b.tkSpl + d.tkDeltaDb).coerceIn(25f, 60f),
            cr1 = scaleRatio(b.cr1, d.ratioScale),
            cr2 = scaleRatio(b.cr2, d.ratioScale),
            boltSpl = mpoSpl,
        )
    }

    /** Множитель вокруг 1:1, строго внутри [1, 4]. */
    private fun scaleRatio(r: Float, s: Float) = (1f + (r - 1f) * s).coerceIn(1f, 4f)

    /**
     * `bandDeltaDb` must hold at least `Params.BANDS` values, because `apply` indexes it by band.
     */
    private class Delta(
        val bandDeltaDb: FloatArray,
        val tkDeltaDb: Float,
        val ratioScale: Float,
        val highpassHz: Float,
        val releaseFastMs: Float,
        val releaseSlowMs: Float,
        val expanderThresholdSpl: Float,
        val noiseReductionDb: Float,
    )

    /**
     * A scale below one pulls ratios toward 1:1. With QUIET, 1.8 becomes 1 + 0.8 × 0.7 = 1.56, and
     * the knee drops by 5 before the clamp to 25–60.
     */
    private fun deltas(preset: Preset) = when (preset) {
        // Разговор один на один: полосы без поправок.
        Preset.ONE_ON_ONE -> Delta(
            FloatArray(Params.BANDS), 0f, 1.0f,
            highpassHz = 100f, releaseFastMs = 80f, releaseSlowMs = 1200f,
            expanderThresholdSpl = 32f, noiseReductionDb = 4f,
        )
        // Толпа: срезаем низ, поднимаем середину, ratio жёстче.
        Preset.CROWD -> Delta(
            bandDeltaDb = floatArrayOf(-6f, -4f, 0f, 3f, 3f, 0f, 0f),
            tkDeltaDb = 3f, ratioScale = 1.2f,
            highpassHz = 150f, releaseFastMs = 60f, releaseSlowMs = 800f,
            expanderThresholdSpl = 38f, noiseReductionDb = 6f,
        )
        // Телевизор: поддержка средних полос, мягче ratio, медленное отпускание.
        Preset.TV -> Delta(
            bandDeltaDb = floatArrayOf(0f, 0f, 3f, 3f, 0f, 0f, 0f),
            tkDeltaDb = -2f, ratioScale = 0.8f,
            highpassHz = 100f, releaseFastMs = 400f, releaseSlowMs = 2000f,
            expanderThresholdSpl = 30f, noiseReductionDb = 4f,
        )
        // Лекция: режем низ, медленное отпускание.
        Preset.LECTURE -> Delta(
            bandDeltaDb = floatArrayOf(-4f, -2f, 2f, 2f, 2f, 0f, 0f),
            tkDeltaDb = 2f, ratioScale = 1.1f,
            highpassHz = 150f, releaseFastMs = 300f, releaseSlowMs = 2000f,
            expanderThresholdSpl = 34f, noiseReductionDb = 5f,
        )
        // Улица: самый жёсткий HPF и самое сильное шумоподавление.
        Preset.STREET -> Delta(
            bandDeltaDb = floatArrayOf(-10f, -6f, 0f, 2f, 2f, 0f, -2f),
            tkDeltaDb = 6f, ratioScale = 1.3f,
            highpassHz = 250f, releaseFastMs = 60f, releaseSlowMs = 600f,
            expanderThresholdSpl = 42f, noiseReductionDb = 10f,
        )
        // Тишина: полосы без поправок, самый низкий порог расширителя, шумоподавление выключено.
        Preset.QUIET -> Delta(
            FloatArray(Params.BANDS), -5f, 0.7f,
            highpassHz = 100f, releaseFastMs = 100f, releaseSlowMs = 1500f,
            expanderThresholdSpl = 26f, noiseReductionDb = 0f,
        )
    }
}
