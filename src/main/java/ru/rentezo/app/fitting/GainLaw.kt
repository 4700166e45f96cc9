package ru.rentezo.app.fitting

/**
 * Закон преобразования вход -> усиление (дБ) для одного канала:
 * экспандер, линейный участок, мягкое колено и два участка сжатия (CR1, CR2),
 * затем ограничение MaxGain и болевым порогом.
 */
object GainLaw {

    /**
     * @param levelSpl уровень ВХОДНОГО сигнала в этом диапазоне частот, дБ SPL
     * @return усиление в дБ
     */
    fun gainDb(band: BandParams, params: Params, levelSpl: Float): Float {
        val tk = band.tkSpl
        // Keeps tk2 above tk so that tk2 - tk is never negative.
        val tk2 = if (params.tk2Spl > tk) params.tk2Spl else tk + 1f

        // The knee never extends below the expander threshold, and is zero when tk lies under it.
        val kneeHalf = minOf(params.kneeDb * 0.5f, maxOf((tk - params.expanderThresholdSpl) * 0.5f, 0f))
        // Gain drop per input dB above tk: CR 2 gives 0.5, CR 1 gives 0.
        val k1 = 1f - 1f / band.cr1
        val k2 = 1f - 1f / band.cr2

        val raw: Float = when {
            // Ниже порога экспандера усиление уменьшается.
            levelSpl < params.expanderThresholdSpl ->
                band.gainLowDb - (params.expanderRatio - 1f) * (params.expanderThresholdSpl - levelSpl)

            levelSpl < tk - kneeHalf -> band.gainLowDb

            levelSpl < tk + kneeHalf && kneeHalf > 0f -> {
                // Мягкий переход, quadratic knee.
                val x = levelSpl - tk + kneeHalf
                // At the top of the knee this equals k1 * kneeHalf, joining the straight segment
                // without a step.
                band.gainLowDb - k1 * x * x / (4f * kneeHalf)
            }

            levelSpl >= tk2 ->
                band.gainLowDb - k1 * (tk2 - tk) - k2 * (levelSpl - tk2)
            else ->
                band.gainLowDb - k1 * (levelSpl - tk)
        }

        // Ограничение усиления — MaxGain.
        var gain = if (raw > band.maxGainDb) band.maxGainDb else raw

        // Болевой порог: усиленный сигнал не должен превышать Bolt.
        val outputSpl = levelSpl + gain
        if (outputSpl > band.boltSpl) {
            // Output then equals boltSpl exactly, so gain may go negative: input 110 with Bolt 100
            // gives -10.
            gain -= outputSpl - band.boltSpl
        }

        return gain
    }
}
