package ru.rentezo.app.update

/**
 * Состояние проверки и закачки обновления для UI.
 * [percent] имеет смысл, только когда [known] — размер файла известен (Content-Length).
 * [paused] — закачка стоит и ждёт (кнопка показывает «Загрузка приостановлена»).
 */
data class UpdateProgress(
    val stage: UpdateStage = UpdateStage.IDLE,
    val percent: Int = 0,
    val known: Boolean = false,
    val paused: Boolean = false,
)
