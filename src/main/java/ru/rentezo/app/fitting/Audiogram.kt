package ru.rentezo.app.fitting

/**
 * Порог слуха — для ОДНОГО уха.
 */
data class Audiogram(
    /** Порог для каждой из 7 частот, дБ HL. null = по ней нет данных. */
    val thresholds: List<Float?> = List(Params.BANDS) { null },
    /** Надёжность измерения 0..1. */
    val reliability: Float = 1f,
    /** Оценённый уровень шума помещения, дБ. */
    val roomNoiseDb: Float = 0f,
) {
    val isEmpty get() = thresholds.all { it == null }
    val isComplete get() = thresholds.all { it != null }

    /**
     * Пороги, дополненные до полных по всем 7 частотам.
     *
     * Если для какой-то частоты данных нет — берём порог ближайшей частоты,
     * по которой данные есть. Без данных совсем — нули.
     */
    fun filled(): List<Float> {
        if (isEmpty) return List(Params.BANDS) { 0f }
        // Expects at least seven entries; a shorter list throws when indexed below.
        val out = thresholds.toMutableList()
        for (i in out.indices) {
            if (out[i] == null) {
                // Only measured entries count as neighbours and ties go to the lower index, so
                // [null,30,null,null,null,null,50] fills index 5 with 50 and index 3 with 30.
                val neighborIndex = (0 until Params.BANDS)
                    .filter { thresholds[it] != null }
                    .minByOrNull { kotlin.math.abs(it - i) }
                out[i] = neighborIndex?.let { thresholds[it] }
            }
        }
        return out.map { it ?: 0f }
    }

    /** Среднее порогов по частотам с индексами 1, 2 и 3. */
    fun threeFrequencyAverage(): Float {
        val f = filled()
        // Example: 30, 40 and 50 give 40, reported as light loss, because a boundary value matches
        // the lower range first.
        return (f[1] + f[2] + f[3]) / 3f
    }

    /**
     * Ориентировочная степень потери по среднему трёх частот. Не диагноз.
     */
    fun severity(): String = when (threeFrequencyAverage()) {
        in Float.NEGATIVE_INFINITY..25f -> "снижения почти нет"
        in 25f..40f -> "лёгкое снижение"
        in 40f..55f -> "умеренное снижение"
        in 55f..70f -> "умеренно тяжёлое снижение"
        in 70f..90f -> "тяжёлое снижение"
        else -> "глубокое снижение"
    }

    /**
     * Крутизна: насколько высокие частоты хуже/лучше низких.
     */
    fun shape(): String {
        val f = filled()
        val low = (f[0] + f[1]) / 2f
        val high = (f[4] + f[5] + f[6]) / 3f
        return when {
            // Strictly more than 20 dB: low 20 and high 40 still count as flat.
            high - low > 20f -> "хуже на высоких частотах"
            low - high > 20f -> "хуже на низких частотах"
            else -> "примерно ровное по частотам"
        }
    }
}
