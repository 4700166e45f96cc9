/*
 * Turns the one-argument install handler into a no-argument callback by binding the Updater.Latest
 * value given at construction.
 */
package ru.rentezo.app.ui

import ru.rentezo.app.update.Updater

/** Передаёт найденное обновление обработчику установки. */
internal class InstallUpdateAction(
    private val onInstall: (Updater.Latest) -> Unit,
    private val latest: Updater.Latest
) : () -> Unit {
    override fun invoke() {
        onInstall(latest)
    }
}
