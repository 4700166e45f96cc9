package ru.rentezo.app.ui

import ru.rentezo.app.update.UpdateProgress

/** Доля загруженного. */
internal val UpdateProgress.fraction: Float get() = percent / 100f
