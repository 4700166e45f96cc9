package ru.rentezo.app.audiometry

/**
 * Пороговый автомат аудиометрии.
 *
 * Идём по лестнице (−10 дБ за услышанное, +5 дБ за неуслышанное),
 * пока на восходящем шаге какой-то уровень не даст второй «да».
 */
class Staircase(
    startDb: Int = 40,
    private val minDb: Int = 0,
    private val maxDb: Int = 100,
    private val stepDown: Int = 10,
    private val stepUp: Int = 5,
    private val maxPresentations: Int = 40,
) {
    var level: Int = startDb.coerceIn(minDb, maxDb)
        private set
    private var ascending = false
    /**
     * Counts "heard" answers per level, only on presentations reached by stepping up. A second one
     * at the same level ends the search.
     */
    private val heardAscending = HashMap<Int, Int>()
    private val totalAscending = HashMap<Int, Int>()
    var presentations = 0
        private set
    /** Поиск завершён (порог найден, упёрлись в край шкалы или исчерпан лимит предъявлений). */
    var finished = false
        private set
    /** Не услышан даже на потолке шкалы; порог тогда null. */
    var beyondScale = false
        private set
    var threshold: Int? = null
        private set

    fun next(): Int? = if (finished) null else level

    fun record(heard: Boolean) {
        if (finished) return
        presentations++
        if (ascending) {
            // Descending presentations never touch these maps. Only a level reached by a +stepUp
            // move can collect answers toward the threshold.
            totalAscending[level] = (totalAscending[level] ?: 0) + 1
            if (heard) {
                val n = (heardAscending[level] ?: 0) + 1
                heardAscending[level] = n
                if (n >= 2) {
                    threshold = level
                    finished = true
                    return
                }
            }
        }
        if (presentations >= maxPresentations) {
            // When the presentation limit is hit, the threshold is the lowest level heard at least
            // once while ascending. If there is none, it is the current level.
            threshold = heardAscending.keys.minOrNull() ?: level
            finished = true
            return
        }
        if (heard) {
            // For example, level 5 heard with stepDown 10 would drop to -5, below minDb 0, so the
            // threshold is pinned at minDb instead.
            if (level - stepDown < minDb) { threshold = minDb; finished = true; return }
            level -= stepDown
            ascending = false
        } else {
            // For example, level 100 not heard with stepUp 5 would exceed maxDb 100. There is no
            // higher level to try, so the threshold stays null.
            if (level + stepUp > maxDb) { beyondScale = true; threshold = null; finished = true; return }
            level += stepUp
            ascending = true
        }
    }
}
