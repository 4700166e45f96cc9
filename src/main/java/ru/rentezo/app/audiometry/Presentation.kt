package ru.rentezo.app.audiometry

import ru.rentezo.app.fitting.Ear
import ru.rentezo.app.fitting.Params

/**
 * Одно предъявление тона: ухо, номер полосы, уровень и признак пустой (беззвучной) пробы.
 */
data class Presentation(
    val ear: Ear,
    val bandIndex: Int,
    val levelDb: Int,
    val silent: Boolean,
) {
    /**
     * bandIndex must be a valid index into Params.CENTERS_HZ, otherwise this getter throws.
     */
    val frequencyHz: Float get() = Params.CENTERS_HZ[bandIndex]
}
