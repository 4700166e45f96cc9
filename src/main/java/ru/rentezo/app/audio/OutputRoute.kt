package ru.rentezo.app.audio

/** Выход звука: устройство, понятное имя и качество маршрута. */
data class OutputRoute(val deviceId: Int, val name: String, val quality: RouteQuality) {
    /** На динамик телефона и в никуда усилитель не включается. */
    val canStart: Boolean
        get() = quality != RouteQuality.FORBIDDEN && quality != RouteQuality.NONE
}
