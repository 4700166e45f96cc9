package ru.rentezo.app.update

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import ru.rentezo.app.audio.HearingService

/**
 * Контроллер авто-обновления: проверка версии, фоновая закачка с прогрессом
 * через единый [UpdateProgress], запрос разрешения на установку и запуск установщика.
 * [onOffer] вызывается ПОСЛЕ проверки (см. [checkAndOffer]) — UI сам решает, показывать ли диалог.
 */
class UpdateController(
    private val activity: ComponentActivity,
    /** Отдать UI результат проверки — последнюю известную версию. */
    private val onOffer: (Updater.Latest) -> Unit,
    /** Текущее состояние проверки и закачки — для отрисовки прогресса. */
    private val onStage: (UpdateProgress) -> Unit = {},
) {
    private val main = Handler(Looper.getMainLooper())
    private var lastCheckElapsed = 0L

    /** Пока ждём «разрешить установку из неизвестных источников» — какое скачивание запустить после. */
    private var pending: Updater.Latest? = null

    /** Страховка от двойного автозапуска установки в рамках этой Activity. */
    private var installLaunched = false

    /** Тост о провале закачки уже показан: тот же FAILED при возврате в приложение его не повторяет. */
    private var failureShown = false

    /** Результат запроса «разрешить установку из неизвестных источников». */
    private val installPermLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // With nothing pending, the result is dropped. Clearing pending before the download means
        // a repeated result cannot start a second download.
        val p = pending ?: return@registerForActivityResult
        pending = null
        // The result code is not used. The permission is read again, so coming back from settings
        // without granting it ends here.
        if (canInstallUnknown()) download(p)
        else toast("Без разрешения на установку обновление не поставится")
    }

    /**
     * Подключить к жизненному циклу: возобновить закачку и, пока Activity в STARTED,
     * следить за прогрессом; готовый файл ставится автоматически, если это разрешено.
     */
    fun attach() {
        UpdateDownloads.resume(activity)
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                UpdateDownloads.progress.collect { st ->
                    onStage(st)
                    // [installLaunched] не даёт запустить установку повторно на том же READY.
                    if (st.stage == UpdateStage.READY && !installLaunched &&
                        UpdateDownloads.shouldOfferAutomatically(activity)
                    ) {
                        // Set before installNow, so a READY emitted again while the installer is
                        // opening does not launch it twice. Only download resets the flag.
                        installLaunched = true
                        installNow()
                    }
                    if (st.stage == UpdateStage.FAILED && !failureShown) toast("Не удалось скачать обновление — проверьте связь")
                    failureShown = st.stage == UpdateStage.FAILED
                }
            }
        }
    }

    /**
     * Проверить наличие обновления и отдать результат в [onOffer]
     * (force — по ручному тапу, обходит паузу [THROTTLE_MS] между проверками).
     */
    fun checkAndOffer(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime does not follow wall-clock changes. If checks run at 10 000 and 50 000
        // ms, the gap is 40 000 < 60 000, so the second is skipped unless forced. lastCheckElapsed
        // starts at 0, so a non-forced check in the first minute after boot is skipped too.
        if (!force && now - lastCheckElapsed < THROTTLE_MS) return
        lastCheckElapsed = now
        // Маркер «проверяю» — до сетевого вызова, который идёт в отдельном потоке.
        onStage(UpdateProgress(UpdateStage.CHECKING))
        thread {
            val check = Updater.check()
            main.post {
                // Отдать текущий прогресс закачки после проверки.
                onStage(UpdateDownloads.progress.value)
                // onStage above still runs for a finishing Activity. Only toasts and onOffer are
                // held back.
                if (activity.isFinishing || activity.isDestroyed) return@post
                when (check.outcome) {
                    CheckOutcome.UP_TO_DATE -> {
                        if (force) toast("Установлена последняя версия")
                    }
                    // Про сетевой провал сообщаем только на ручной тап.
                    CheckOutcome.FAILED -> {
                        if (force) toast("Не удалось проверить обновления — нет связи с сайтом")
                    }
                    else -> {}
                }
                // Called for every outcome, including FAILED, so the UI decides what to show.
                onOffer(check.latest)
            }
        }
    }

    /** Пользователь согласился на обновление: разрешение → фоновая закачка → установка. */
    fun start(latest: Updater.Latest) {
        // Blocks a second parallel download.
        if (UpdateDownloads.progress.value.stage == UpdateStage.DOWNLOADING) {
            toast("Обновление уже загружается")
            return
        }
        // Файл уже скачан ранее — не качаем повторно, сразу к установке.
        if (UpdateDownloads.readyToInstall(activity)) {
            installNow(); return
        }
        if (!canInstallUnknown()) {
            pending = latest
            requestInstallPermission()
            return
        }
        download(latest)
    }

    private fun download(latest: Updater.Latest) {
        // Reset so that the READY from this new download can trigger automatic installation once
        // more.
        installLaunched = false
        if (!UpdateDownloads.start(activity, latest)) toast("Не удалось начать загрузку")
        else toast("Загрузка обновления начата — можно свернуть приложение")
    }

    /** Запустить установку скачанного файла. */
    private fun installNow() {
        UpdateNotifications.hideReady(activity)
        HearingService.stop(activity)
        val intent = UpdateDownloads.installIntent(activity)
        if (intent == null) {
            toast("Не удалось найти скачанный файл")
            return
        }
        runCatching { activity.startActivity(intent) }.onFailure {
            // Ошибка должна попасть в логкат и не ломать Activity.
            Log.w(TAG, "не удалось запустить установщик: $it")
            toast("Не удалось запустить установку")
        }
        // Marked as offered even when the installer failed to start.
        UpdateDownloads.markOffered(activity)
    }

    private fun canInstallUnknown(): Boolean =
        activity.packageManager.canRequestPackageInstalls()

    /** Открыть системный экран «установка из неизвестных источников» для активити. */
    private fun requestInstallPermission() {
        toast("Разрешите установку из этого приложения и вернитесь назад")
        val i = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}"),
        )
        try {
            installPermLauncher.launch(i)
        } catch (_: Exception) {
            // Fallback to the general settings screen without the package Uri.
            installPermLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        }
    }

    private fun toast(text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    fun release() {
        // This drops queued check results, so onOffer is not called after release. The network
        // thread itself keeps running.
        main.removeCallbacksAndMessages(null)
    }

    companion object {
        private const val TAG = "RenteZoUpdate"
        /** Минимум между авто-проверками; ручной тап его обходит (см. force). */
        private const val THROTTLE_MS = 60_000L
    }
}
