package ru.rentezo.app.update

/** SKELETON — filled by the updates issue. */
data class UpdateProgress(
    val stage: UpdateStage = UpdateStage.IDLE,
    val percent: Int = 0,
    val known: Boolean = false,
    val paused: Boolean = false,
)
