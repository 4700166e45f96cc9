package ru.rentezo.app.audio

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import ru.rentezo.app.Prefs

/**
 * Служба переднего плана (тип «микрофон»), в которой работает усилитель: запускает
 * [HearingEngine] с настройками из [Prefs], держит уведомление о выходе и паузе
 * и перезапускает поток, если блоки перестали идти ([TransportPlan.stalled]).
 */
class HearingService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var startedAt = 0L
    private var changedAt = 0L
    private var blocksBefore = 0

    /** Выход и пауза, которые сейчас показаны в уведомлении. */
    private var shown: Pair<OutputRoute, Boolean>? = null

    /** Страж потока и уведомления: раз в [GUARD_MS] сверяет счётчик блоков и состояние. */
    private val guard = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            val blocks = HearingEngine.blocksNow()
            if (TransportPlan.stalled(blocks, blocksBefore, now - changedAt, now - startedAt)) {
                Log.w(TAG, "блоки не идут ${now - changedAt} мс — перезапуск")
                // startEngine posts the guard again, or stops the service when the restart fails.
                startEngine()
                return
            }
            if (blocks != blocksBefore) {
                blocksBefore = blocks
                changedAt = now
            }
            val s = HearingEngine.state.value
            if (shown != s.route to s.paused) notifyState()
            handler.postDelayed(this, GUARD_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = this
        // Передний план — до запуска звука: после startForegroundService система ждёт его
        // и тогда, когда усилителю выводить некуда.
        ServiceCompat.startForeground(
            this,
            Notifications.ID,
            Notifications.build(this, HearingEngine.state.value),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        startEngine()
        // After the process is killed the amplifier is not brought back on its own.
        return START_NOT_STICKY
    }

    /**
     * (Пере)запускает движок с текущими настройками; транспорт он берёт из
     * [Prefs.reliableTransport]. Не запустился — служба останавливается,
     * а [HearingEngine.state] показывает почему (маршрут, ошибка).
     */
    private fun startEngine() {
        handler.removeCallbacks(guard)
        // A running transport is stopped first, otherwise a second start keeps it as it is.
        HearingEngine.stop()
        if (!HearingEngine.start(this, Prefs.buildParams())) {
            Log.w(TAG, "усилитель не запустился: ${HearingEngine.state.value.route}")
            stopSelf()
            return
        }
        // Published at once, so the notification and the screen see the new route right away.
        HearingEngine.publish()
        startedAt = SystemClock.elapsedRealtime()
        changedAt = startedAt
        blocksBefore = HearingEngine.blocksNow()
        notifyState()
        handler.postDelayed(guard, GUARD_MS)
    }

    /** Обновляет уведомление по текущему состоянию. */
    private fun notifyState() {
        val s = HearingEngine.state.value
        shown = s.route to s.paused
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(Notifications.ID, Notifications.build(this, s))
    }

    override fun onDestroy() {
        handler.removeCallbacks(guard)
        HearingEngine.stop()
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RenteZoService"
        private const val GUARD_MS = 500L

        /** Работающая служба; трогается только из главного потока. */
        private var running: HearingService? = null

        /** Включить усилитель (служба сама не запустится, если выводить некуда). */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, HearingService::class.java))
        }

        /** Выключить усилитель. */
        fun stop(context: Context) {
            context.stopService(Intent(context, HearingService::class.java))
        }

        /** Перезапустить звук, если служба работает (например, после смены транспорта). */
        fun restart(context: Context) {
            running?.startEngine()
        }

        /** Обновить уведомление (после смены формулы или профиля). */
        fun syncNotification() {
            running?.notifyState()
        }
    }
}
