/*
 * Closed set of screen identifiers; any exhaustive when over Screen must handle all six objects.
 */
package ru.rentezo.app.ui

/** Идентификатор экрана. */
sealed interface Screen {
    data object Onboarding : Screen
    data object Home : Screen
    data object Audiometry : Screen
    data object Fitting : Screen
    data object Diagnostics : Screen
    data object About : Screen
}
