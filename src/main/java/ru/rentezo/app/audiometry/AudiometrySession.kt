/*
 * Drives a hearing test for the right ear and then the left, walking each ear through the eight
 * positions of ORDER with a fresh Staircase at each position and storing its threshold by ear and
 * band. Callers alternate next() for the tone to play and record() with the answer until finished
 * becomes true. About 12% of presentations are silent catch trials that only count false presses.
 * The sixth position repeats band 2 so reliability() can compare the two readings, and result()
 * packages the thresholds with that score.
 */
package ru.rentezo.app.audiometry

import kotlin.math.abs
import kotlin.random.Random
import ru.rentezo.app.fitting.Audiogram
import ru.rentezo.app.fitting.Ear
import ru.rentezo.app.fitting.Hearing
import ru.rentezo.app.fitting.Params

/**
 * Сессия аудиометрии: для правого, затем левого уха проходит полосы лестницей порогов,
 * вставляет пустые пробы для подсчёта ложных нажатий и повторно измеряет полосу 2.
 */
class AudiometrySession(private val random: Random = Random.Default) {

    private val EARS = listOf(Ear.RIGHT, Ear.LEFT)

    private var earIndex = 0
    private var orderIndex = 0
    private var staircase = Staircase()
    private val results = mutableMapOf<Pair<Ear, Int>, Int?>()

    private var pendingSilent = false
    private var falsePresses = 0
    private var catchTrials = 0
    private var retest: MutableMap<Ear, Int?> = mutableMapOf()

    var finished = false
        private set

    /**
     * earIndex reaches 2 once the session finishes, so it is clamped to keep currentEar in range.
     */
    val currentEar: Ear get() = EARS[earIndex.coerceAtMost(EARS.lastIndex)]

    val progress: Float
        get() {
            val total = EARS.size * ORDER.size
            // Example: left ear at position 3 gives (1*8+3)/16 ≈ 0.69.
            val done = earIndex * ORDER.size + orderIndex
            return (done.toFloat() / total).coerceIn(0f, 1f)
        }

    fun next(): Presentation? {
        if (finished) return null
        val level = staircase.next()
        // A null level means this staircase has nothing more to present, so its threshold is
        // stored and the call repeats with the next staircase.
        if (level == null) {
            advance()
            return next()
        }
        pendingSilent = random.nextFloat() < CATCH_RATE
        if (pendingSilent) catchTrials++
        return Presentation(currentEar, ORDER[orderIndex], level, pendingSilent)
    }

    fun record(heard: Boolean) {
        if (finished) return
        if (pendingSilent) {
            if (heard) falsePresses++
            pendingSilent = false
            return // паузе ступенька не достаётся
        }
        staircase.record(heard)
        if (staircase.finished) advance()
    }

    private fun advance() {
        val band = ORDER[orderIndex]
        val threshold = staircase.threshold
        // The retest goes to its own map, so results keeps the first band-2 threshold.
        if (orderIndex == RETEST_POSITION) retest[currentEar] = threshold
        else results[currentEar to band] = threshold

        orderIndex++
        if (orderIndex >= ORDER.size) {
            orderIndex = 0
            earIndex++
            if (earIndex >= EARS.size) {
                // No new staircase is made after the last position, and next and record then
                // return at once.
                finished = true
                return
            }
        }
        staircase = Staircase()
    }

    /** Честность на шкале 0..1 на основе ложных нажатий и разброса повторного измерения. */
    fun reliability(): Float {
        // Example: 2 false presses in 8 catch trials give 0.75. A retest gap over 10 dB in both
        // ears subtracts 0.6, leaving 0.15.
        var score = if (catchTrials > 0) 1f - falsePresses.toFloat() / catchTrials else 1f
        for (ear in EARS) {
            // Повторно измеряется полоса 2
            val first = results[ear to 2]
            val second = retest[ear]
            if (first != null && second != null &&
                abs(first - second) > RETEST_TOLERANCE_DB
            ) score -= 0.3f
        }
        return score.coerceIn(0f, 1f)
    }

    fun result(roomNoiseDb: Float): Hearing {
        val rel = reliability()
        fun side(ear: Ear): Audiogram {
            // Bands with no stored threshold, including any that ORDER never visits, become null.
            val thresholds = (0 until Params.BANDS).map { band -> results[ear to band]?.toFloat() }
            return Audiogram(thresholds, rel, roomNoiseDb)
        }
        return Hearing(side(Ear.LEFT), side(Ear.RIGHT))
    }

    private companion object {
        // Порядок предъявления полос: от полосы 2 вверх до 6, затем повтор полосы 2
        // (позиция RETEST_POSITION) для оценки воспроизводимости, затем полосы 1 и 0.
        val ORDER = listOf(2, 3, 4, 5, 6, 2, 1, 0)

        const val CATCH_RATE = 0.12f
        const val RETEST_POSITION = 5
        const val RETEST_TOLERANCE_DB = 10
    }
}
