package ru.rentezo.app.audio

/**
 * Вид транспорта, как его сообщает нативное состояние.
 */
const val TRANSPORT_NONE = 0

/**
 * These match the transport kind in ints[14] of the native state.
 */
const val TRANSPORT_FAST = 1     // нативный транспорт
const val TRANSPORT_RELIABLE = 2 // Java-транспорт
