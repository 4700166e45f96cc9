package ru.rentezo.app.fitting

/** Двухухий результат — то, на чём строится вся подстройка и сопоставление. */
data class Hearing(
    val left: Audiogram = Audiogram(),
    val right: Audiogram = Audiogram(),
) {
    val isEmpty get() = left.isEmpty && right.isEmpty

    fun ear(ear: Ear) = if (ear == Ear.LEFT) left else right

    fun with(ear: Ear, audiogram: Audiogram) =
        if (ear == Ear.LEFT) copy(left = audiogram) else copy(right = audiogram)

    /**
     * Наибольшая разница порогов между ушами по всем частотам, дБ.
     * 0, если хотя бы для одного уха нет данных.
     */
    fun asymmetryDb(): Float {
        // With only one ear measured, asymmetrySuspicious is never raised.
        if (left.isEmpty || right.isEmpty) return 0f
        val l = left.filled()
        val r = right.filled()
        return (0 until Params.BANDS).maxOf { kotlin.math.abs(l[it] - r[it]) }
    }

    /**
     * Strictly above 40: left 20 and right 65 at one frequency gives 45 and raises it.
     */
    val asymmetrySuspicious get() = asymmetryDb() > 40f
}
