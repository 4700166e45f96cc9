package ru.rentezo.app.update

/** Стадия проверки и закачки обновления. */
enum class UpdateStage { IDLE, CHECKING, DOWNLOADING, READY, FAILED }
