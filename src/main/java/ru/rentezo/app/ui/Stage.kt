/*
 * Four internal stages; ordinals follow declaration order, INTRO 0 through DONE 3.
 */
package ru.rentezo.app.ui

internal enum class Stage { INTRO, NOISE, RUNNING, DONE }
