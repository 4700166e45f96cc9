/*
 * Application startup: opens stored settings via Prefs.init, then creates the notification
 * channel.
 */
package ru.rentezo.app

import android.app.Application
import ru.rentezo.app.audio.Notifications

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Notifications.createChannel(this)
    }
}
