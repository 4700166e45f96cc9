package ru.rentezo.app.update

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.rentezo.app.BuildConfig

/** Проверка последней версии на сайте обновлений ([BuildConfig.UPDATE_URL]). */
object Updater {

    private const val TAG = "RenteZoUpdate"

    /** Последняя версия: что показывает предложение обновиться и откуда качать APK. */
    data class Latest(val versionCode: Int, val versionName: String, val apkUrl: String)

    /** Итог проверки и версия, которую отдать UI. */
    data class Check(val outcome: CheckOutcome, val latest: Latest)

    /** Установленная версия: её отдаём при провале, чтобы предложение не появилось. */
    private val installed: Latest
        get() = Latest(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "")

    /**
     * GET JSON `{"versionCode":…, "versionName":…, "apkUrl":…}` и сравнение с
     * [BuildConfig.VERSION_CODE]. Блокирующий вызов — только из фонового потока.
     * Любая сетевая/HTTP-ошибка или неразобранный ответ → [CheckOutcome.FAILED].
     */
    fun check(): Check = try {
        val conn = URL(BuildConfig.UPDATE_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", "RenteZo/Android")
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "проверка обновлений: HTTP $code")
                Check(CheckOutcome.FAILED, installed)
            } else {
                val json = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
                // getInt/getString throw on a missing field, and the catch below makes it FAILED.
                val latest = Latest(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.getString("versionName"),
                    apkUrl = json.getString("apkUrl"),
                )
                val outcome = if (latest.versionCode > BuildConfig.VERSION_CODE) {
                    CheckOutcome.UPDATE_FOUND
                } else {
                    CheckOutcome.UP_TO_DATE
                }
                Check(outcome, latest)
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        // Нет сети, таймаут или ответ не разобран.
        Log.w(TAG, "проверка обновлений не удалась: $e")
        Check(CheckOutcome.FAILED, installed)
    }
}
