package ru.rentezo.app.ui

import ru.rentezo.app.update.Updater

/** Обработчик обновления, который ничего не делает. */
internal val ignoreUpdate: (Updater.Latest) -> Unit = {}
