package ru.rentezo.app.fitting

/**
 * Listening situations, each with a title and a short hint.
 */
enum class Preset(
    val title: String,
    val hint: String
) {
    /**
     * Carries labels only; no processing values are attached to presets here.
     */
    ONE_ON_ONE("Разговор", "Один на один, в тишине"),

    CROWD("Компания", "За столом, в кафе"),

    TV("Телевизор", "Ровнее, мягче сжатие"),

    LECTURE("Лекция", "Зал, эхо, говорящий далеко"),

    STREET("Улица", "Транспорт, ветер"),

    QUIET("Тихая комната", "Почти без обработки")
}
