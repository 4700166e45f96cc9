package ru.rentezo.app.audio

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** SKELETON — filled by the audio issue. */
class HearingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {}
        fun stop(context: Context) {}
        fun restart(context: Context) {}
        fun syncNotification() {}
    }
}
