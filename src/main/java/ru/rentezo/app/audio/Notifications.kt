package ru.rentezo.app.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import ru.rentezo.app.MainActivity
import ru.rentezo.app.Prefs
import ru.rentezo.app.R
import ru.rentezo.app.data.ProfileStore

/**
 * Канал и постоянное уведомление службы усилителя: что работает, куда идёт звук и не на паузе ли.
 */
object Notifications {
    private const val CHANNEL = "hearing"

    /** Id уведомления службы переднего плана. */
    const val ID = 1

    /** Канал без звука: уведомление только показывает, что усилитель работает. */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL, "Усилитель", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Показывает, что усилитель включён и куда идёт звук"
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    /**
     * Уведомление по состоянию [state]: заголовок — работает или на паузе, текст — выход,
     * профиль и, если есть аудиограмма, формула подбора. Нажатие открывает приложение.
     */
    fun build(context: Context, state: HearingState): Notification {
        val profile = ProfileStore.load(context)
        val text = listOfNotNull(
            state.route.name.ifEmpty { null },
            Prefs.preset.title,
            profile.formula.title.takeIf { profile.hasAudiogram },
        ).joinToString(" · ")
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (state.paused) "Усилитель на паузе" else "Усилитель работает")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
