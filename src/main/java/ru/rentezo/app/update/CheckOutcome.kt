package ru.rentezo.app.update

/** Итог проверки обновлений. */
enum class CheckOutcome { UP_TO_DATE, UPDATE_FOUND, FAILED }
