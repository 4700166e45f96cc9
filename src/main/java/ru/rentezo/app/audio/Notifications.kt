package ru.rentezo.app.audio

import android.content.Context

/** SKELETON — filled by the audio issue. */
object Notifications {
    fun createChannel(context: Context) {}
}
