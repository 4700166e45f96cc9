package ru.rentezo.app.audio

/** Итоги нативного прогона самотеста. */
data class SelfTestReport(
    val rows: List<SelfTestRow>,
    val crossoverDeviationDb: Float,
    val limiterOvershootDb: Float,
    // Шумоподавление: прирост измерителя на стационарном шуме.
    val noiseOnSteadyDb: Float,
    // Прирост измерителя в момент речи.
    val noiseOnSpeechDb: Float,
    val worstErrorDb: Float,
    val passed: Boolean,
)
