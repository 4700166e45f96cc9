package ru.rentezo.app.update

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Отправка диагностического отчёта на сервер по HTTP. */
object DiagSender {

    private const val TAG = "RenteZoDiag"

    private const val DIAG_URL = "https://diag.rentezo.example/api/report"

    sealed interface Result {
        /** Отчёт принят; [code] — код подтверждения от сервера. */
        data class Sent(val code: String) : Result
        /** Отправка не удалась или недоступна. */
        data object Failed : Result
    }

    /** Адрес приёмника задан. */
    val available: Boolean get() = DIAG_URL.isNotBlank()

    /**
     * POST JSON-отчёта; возвращает код подтверждения от сервера.
     * Любая сетевая/HTTP-ошибка → [Result.Failed].
     */
    fun send(json: String): Result {
        if (!available) return Result.Failed
        return try {
            // A non-HTTP URL would fail this cast, and the catch turns that into Failed.
            val conn = URL(DIAG_URL).openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 10 s to connect, 15 s per read.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.requestMethod = "POST"
            // Required before writing the request body through outputStream.
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("User-Agent", "RenteZo/Android")
            conn.use {
                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                // Reading the status sends the request. Any non-2xx status ends as Failed.
                val code = conn.responseCode
                if (code !in 200..299) {
                    Log.w(TAG, "отчёт не принят, HTTP $code")
                    return Result.Failed
                }
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                // A missing "code" gives an empty string and so Failed. A body that is not a JSON
                // object throws and is caught below.
                val reportCode = JSONObject(body).optString("code")
                if (reportCode.isBlank()) Result.Failed else Result.Sent(reportCode)
            }
        } catch (e: Exception) {
            // Нет сети, таймаут или ответ не разобран.
            Log.w(TAG, "отправка отчёта не удалась: $e")
            Result.Failed
        }
    }

    /** Выполняет [block] и всегда закрывает соединение. */
    private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T {
        // disconnect runs on normal return, on the non-2xx early return and on exceptions.
        try {
            return block(this)
        } finally {
            disconnect()
        }
    }
}
