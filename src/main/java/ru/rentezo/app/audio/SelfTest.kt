package ru.rentezo.app.audio

import kotlin.math.abs
import ru.rentezo.app.Prefs
import ru.rentezo.app.fitting.GainLaw
import ru.rentezo.app.fitting.Params

/** Движок self-test: прогоняет нативный DSP через [NativeBridge.nativeSelfTest] и сверяет с законом усиления. */
object SelfTest {

    // Допуски сверки "измерено против закона" по полосам, отклонения кроссовера и перебега лимитера.
    private const val GAIN_TOLERANCE_DB = 1f
    private const val CROSSOVER_TOLERANCE_DB = 1f
    private const val OVERSHOOT_TOLERANCE_DB = 0.5f
    // Шумоподавление: на стационарном шуме прирост должен быть не ниже порога, на речи — не выше.
    private const val NOISE_MIN_DB = 4f
    private const val NOISE_ON_SPEECH_MAX_DB = 1.5f

    private val LEVELS = floatArrayOf(40f, 65f, 95f)

    fun run(sampleRate: Float): SelfTestReport {
        val params = Prefs.buildParams()
        // A null result yields a report with no rows that never passes.
        val result = NativeBridge.nativeSelfTest(params.toFloatArray(), sampleRate)
            ?: return SelfTestReport(emptyList(), 0f, 0f, 0f, 0f, 0f, false)

        val rows = ArrayList<SelfTestRow>(10)
        // Holds the largest absolute error over all 21 points; only this value is checked against
        // GAIN_TOLERANCE_DB.
        var worst = 0f
        for (b in 0 until Params.BANDS) {
            val levels = ArrayList<SelfTestPoint>(LEVELS.size)
            for (j in LEVELS.indices) {
                // The result is band-major with three levels per band: band b, level j sits at
                // b*3+j, so the seven bands fill indices 0..20.
                val measured = result[b * LEVELS.size + j]
                // Эталон считается напрямую из GainLaw, а не читается из результата nativeSelfTest,
                // так что расхождение закона и нативного движка даёт рост ошибки.
                val expected = GainLaw.gainDb(params.left[b], params, LEVELS[j])
                val err = abs(measured - expected)
                if (err > worst) worst = err
                levels.add(SelfTestPoint(LEVELS[j], measured, expected))
            }
            rows.add(SelfTestRow(Params.CENTER_LABELS[b], levels))
        }

        // Indices 21 and 22 are read without a default. A missing 23 or 24 becomes 0, which fails
        // the noise check because 0 is below NOISE_MIN_DB.
        val crossoverDeviation = result[21]
        val limiterOvershoot = result[22]
        val noiseOnSteady = result.getOrElse(23) { 0f }
        val noiseOnSpeech = result.getOrElse(24) { 0f }
        val noisePlausible = noiseOnSteady >= NOISE_MIN_DB && noiseOnSpeech <= NOISE_ON_SPEECH_MAX_DB
        val passed = worst <= GAIN_TOLERANCE_DB &&
            crossoverDeviation <= CROSSOVER_TOLERANCE_DB &&
            limiterOvershoot <= OVERSHOOT_TOLERANCE_DB &&
            noisePlausible

        return SelfTestReport(rows, crossoverDeviation, limiterOvershoot, noiseOnSteady, noiseOnSpeech, worst, passed)
    }
}
