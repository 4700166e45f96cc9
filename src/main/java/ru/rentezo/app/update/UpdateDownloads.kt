package ru.rentezo.app.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.rentezo.app.BuildConfig

/**
 * Фоновая закачка APK в filesDir/updates/ (путь из R.xml.file_paths для FileProvider).
 * Что качаем и сколько уже скачано, хранится в SharedPreferences, поэтому
 * недокачанный файл после перезапуска докачивается с места обрыва (Range).
 */
object UpdateDownloads {

    private const val TAG = "RenteZoUpdate"
    private const val PREFS = "updates"
    private const val KEY_CODE = "code"
    private const val KEY_NAME = "name"
    private const val KEY_URL = "url"
    private const val KEY_TOTAL = "total"
    private const val KEY_DONE = "done"
    private const val KEY_OFFERED = "offered"
    private const val AUTHORITY = "ru.rentezo.app.fileprovider"
    private const val APK_MIME = "application/vnd.android.package-archive"

    private val _progress = MutableStateFlow(UpdateProgress())

    /** Текущее состояние закачки (для кнопки и полосы прогресса). */
    val progress: StateFlow<UpdateProgress> = _progress

    /** Идёт ли поток закачки в этом процессе — второй не запускаем. */
    @Volatile private var running = false

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun dir(context: Context) = File(context.applicationContext.filesDir, "updates")

    private fun file(context: Context, code: Int) = File(dir(context), "update-$code.apk")

    /**
     * Начать закачку [latest] в фоне. Недокачанный файл той же версии продолжается,
     * файлы других версий удаляются. false — закачка уже идёт или некуда качать.
     */
    fun start(context: Context, latest: Updater.Latest): Boolean {
        if (running || latest.apkUrl.isBlank()) return false
        val p = prefs(context)
        if (p.getInt(KEY_CODE, 0) != latest.versionCode) {
            // Another version's file (partial or ready) is of no use any more.
            dir(context).listFiles()?.forEach { it.delete() }
            p.edit()
                .putInt(KEY_CODE, latest.versionCode)
                .putString(KEY_NAME, latest.versionName)
                .putString(KEY_URL, latest.apkUrl)
                .putLong(KEY_TOTAL, -1L)
                .apply()
        }
        download(context.applicationContext, paused = false)
        return true
    }

    /**
     * После перезапуска: готовый файл → READY, недокачанный → докачать.
     * Нечего продолжать (или эта версия уже стоит) → IDLE.
     */
    fun resume(context: Context) {
        if (running) return
        val p = prefs(context)
        when {
            // Nothing saved, or the saved version is already installed.
            p.getInt(KEY_CODE, 0) <= BuildConfig.VERSION_CODE -> _progress.value = UpdateProgress()
            readyToInstall(context) -> _progress.value = ready(p.getLong(KEY_TOTAL, -1L))
            // The saved download is not finished: continue it, paused until the server answers.
            else -> download(context.applicationContext, paused = true)
        }
    }

    /** Файл версии новее установленной скачан полностью и лежит на месте. */
    fun readyToInstall(context: Context): Boolean {
        val p = prefs(context)
        val code = p.getInt(KEY_CODE, 0)
        return code > BuildConfig.VERSION_CODE && p.getBoolean(KEY_DONE, false) && file(context, code).isFile
    }

    /** Интент установщика для скачанного файла (через FileProvider); null — файла нет. */
    fun installIntent(context: Context): Intent? {
        if (!readyToInstall(context)) return null
        val apk = file(context, prefs(context).getInt(KEY_CODE, 0))
        val uri = FileProvider.getUriForFile(context, AUTHORITY, apk)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Предлагать ли установку сами: один раз на каждую скачанную версию. */
    fun shouldOfferAutomatically(context: Context): Boolean =
        readyToInstall(context) &&
            prefs(context).getInt(KEY_OFFERED, 0) != prefs(context).getInt(KEY_CODE, 0)

    /** Установка скачанной версии уже предлагалась. */
    fun markOffered(context: Context) {
        val p = prefs(context)
        p.edit().putInt(KEY_OFFERED, p.getInt(KEY_CODE, 0)).apply()
    }

    private fun ready(total: Long) = UpdateProgress(UpdateStage.READY, 100, known = total > 0)

    /** Закачка сохранённой версии в отдельном потоке, с места, где файл оборвался. */
    private fun download(context: Context, paused: Boolean) {
        running = true
        val p = prefs(context)
        val code = p.getInt(KEY_CODE, 0)
        val apk = file(context, code)
        val have = if (apk.isFile) apk.length() else 0L
        val savedTotal = p.getLong(KEY_TOTAL, -1L)
        p.edit().putBoolean(KEY_DONE, false).apply()
        _progress.value = UpdateProgress(
            UpdateStage.DOWNLOADING,
            percent(have, savedTotal),
            known = savedTotal > 0,
            paused = paused,
        )
        thread(name = "update-download") {
            try {
                if (savedTotal <= 0 || have < savedTotal) fetch(p, apk, have)
                p.edit().putBoolean(KEY_DONE, true).commit()
                // Posted before READY, so an installer started on READY hides it for good.
                UpdateNotifications.showReady(context, p.getString(KEY_NAME, "") ?: "")
                _progress.value = ready(p.getLong(KEY_TOTAL, -1L))
            } catch (e: Exception) {
                // The partial file stays, so the next resume continues from where it stopped.
                Log.w(TAG, "закачка обновления не удалась: $e")
                _progress.value = UpdateProgress(UpdateStage.FAILED)
            } finally {
                running = false
            }
        }
    }

    /** GET сохранённого адреса в [apk], с Range, если [have] байт уже есть. Бросает при любой ошибке. */
    private fun fetch(p: SharedPreferences, apk: File, have: Long) {
        apk.parentFile?.mkdirs()
        val conn = URL(p.getString(KEY_URL, "")).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", "RenteZo/Android")
        if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
        try {
            // 206 continues the file; 200 means the server sent all of it, so start over.
            val from = when (val status = conn.responseCode) {
                HttpURLConnection.HTTP_PARTIAL -> have
                HttpURLConnection.HTTP_OK -> 0L
                else -> error("HTTP $status")
            }
            val length = conn.contentLengthLong
            val total = if (length >= 0) from + length else -1L
            p.edit().putLong(KEY_TOTAL, total).apply()
            var done = from
            var shown = percent(done, total)
            _progress.value = UpdateProgress(UpdateStage.DOWNLOADING, shown, known = total > 0)
            conn.inputStream.use { input ->
                FileOutputStream(apk, from > 0).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Only a changed percent is published, not every buffer.
                        val now = percent(done, total)
                        if (now != shown) {
                            shown = now
                            _progress.value = UpdateProgress(UpdateStage.DOWNLOADING, now, known = true)
                        }
                    }
                }
            }
            if (total > 0 && done != total) error("получено $done из $total байт")
        } finally {
            conn.disconnect()
        }
    }

    private fun percent(done: Long, total: Long): Int =
        if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else 0
}
