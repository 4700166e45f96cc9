package ru.rentezo.app.safety

import ru.rentezo.app.Prefs

/**
 * Согласие пользователя с текстом предупреждения.
 *
 * Принятая версия текста хранится в настройках; согласие считается
 * действующим, если она не ниже текущей.
 */
object Consent {

    /** Текущая версия текста согласия. */
    const val CURRENT_VERSION: Int = 1

    /** Принял ли юзер уже актуальную версию текста. */
    val accepted: Boolean get() = Prefs.consentVersion >= CURRENT_VERSION

    /** Фиксим согласие на текущую версию. Idempotent. */
    fun accept() {
        // Raising CURRENT_VERSION makes an earlier acceptance fail the >= check in accepted until
        // this runs again.
        Prefs.consentVersion = CURRENT_VERSION
    }

    /** Красные флаги — признаки, при которых нужно обратиться к врачу. */
    val redFlags: List<String> = listOf(
        "слух упал внезапно или за несколько дней",
        "стало хуже только на одном ухе",
        "боль, выделения из уха, головокружение",
        "шум в ушах пульсирует в такт сердцу",
        "была травма головы или воздействие сильного шума",
    )
}
