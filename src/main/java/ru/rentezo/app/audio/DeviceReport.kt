/*
 * Holds a single snapshot of the phone's audio chain (identity, stream setup, runtime counters and
 * system sound settings) and turns it into either a readable Russian text report or an indented
 * JSON string. Both outputs end with diagnosis(), which chooses one likely cause by walking
 * ordered rules over the same fields, so the text and the JSON always carry the same verdict.
 * transportName() is likewise shared, so both formats show the transport as a label rather than
 * its number.
 */
package ru.rentezo.app.audio

import org.json.JSONObject

/**
 * Отчёт о звуковой цепочке этого телефона.
 */
data class DeviceReport(
    // ── Идентификация телефона ───────────────────────────────────────
    val app: String,
    val installId: String,
    val model: String,
    val androidSdk: Int,
    val appVersion: String,

    // ── Состояние цепочки ─────────────────────────────────────────────
    val running: Boolean,
    val paused: Boolean,
    val transport: Int,                // 1 — быстрый (AAudio), 2 — надёжный (AudioRecord)
    val routeName: String,
    val routeQuality: String,
    val sampleRate: Int,
    val inputSampleRate: Int,
    val rateMismatch: Boolean,
    val framesPerBurst: Int,
    val outputBufferFrames: Int,
    val inputBufferFrames: Int,
    val exclusive: Boolean,
    val lowLatency: Boolean,
    val unprocessedMic: Boolean,

    // ── Что реально поехало ───────────────────────────────────────────
    val callbackCount: Int,
    val starvedCallbacks: Int,
    val xruns: Int,
    val restarts: Int,
    val lastError: Int,
    val inputPeakDbfs: Float,
    val outputPeakDbfs: Float,

    // ── Звуковая настройка системы ────────────────────────────────────
    val mediaVolume: Int,
    val mediaVolumeMax: Int,
    val micSilenced: Boolean?,         // null — система не сказала
    val micPermission: Boolean,
) {
    /** Текстовый вид отчёта. */
    fun toText(): String = buildString {
        appendLine("Слух+ $appVersion, отчёт о звуке")
        appendLine("Пакет: $app")
        appendLine("Телефон: $model, Android SDK $androidSdk")
        appendLine("Установка: $installId")
        appendLine()
        // The pause suffix is added whatever running is, so a stopped chain that still has paused
        // set reads as "выключен, пауза".
        appendLine("Состояние: " + when {
            running -> "работает"
            else -> "выключен"
        } + (if (paused) ", пауза" else ""))
        appendLine("Маршрут: $routeName ($routeQuality)")
        appendLine("Разрешение на микрофон: ${yesNo(micPermission)}")
        appendLine("Громкость медиа: $mediaVolume из $mediaVolumeMax")
        // A null micSilenced means the system gave no answer, so it prints "неизвестно" rather
        // than being treated as no.
        appendLine("Микрофон заглушён системой: ${micSilenced?.let { yesNo(it) } ?: "неизвестно"}")
        appendLine()
        appendLine("Частота выхода: $sampleRate Гц")
        appendLine("Частота входа: $inputSampleRate Гц")
        appendLine("Расхождение частот: ${yesNo(rateMismatch)}")
        appendLine("Порция: $framesPerBurst кадров")
        appendLine("Буфер выхода: $outputBufferFrames кадров")
        appendLine("Буфер входа: $inputBufferFrames кадров")
        appendLine("Режим доступа: " + if (exclusive) "EXCLUSIVE" else "SHARED")
        appendLine("Режим задержки: " + if (lowLatency) "LOW_LATENCY" else "обычный")
        appendLine("Микрофон без обработки: ${yesNo(unprocessedMic)}")
        appendLine("Режим звука: ${transportName()}")
        appendLine()
        appendLine("Циклов звука прошло: $callbackCount")
        appendLine("Callback без входа: $starvedCallbacks")
        appendLine("Недогрузки выхода: $xruns")
        appendLine("Перезапуски потока: $restarts")
        appendLine("Код последней ошибки: $lastError")
        appendLine()
        // format() uses the default locale, so -42.37 prints as "-42.4", or with a comma as the
        // decimal separator on locales that use one.
        appendLine("Вход, пик: %.1f дБFS".format(inputPeakDbfs))
        appendLine("Выход, пик: %.1f дБFS".format(outputPeakDbfs))
        appendLine()
        // The verdict is computed again each time the report is rendered; it is not stored in the
        // object.
        appendLine("Вероятная причина: " + diagnosis())
    }

    private fun yesNo(value: Boolean): String = if (value) "да" else "нет"

    /**
     * Any transport value other than the two named constants is shown as no sound flowing.
     */
    fun transportName(): String = when (transport) {
        TRANSPORT_FAST -> "быстрый (AAudio)"
        TRANSPORT_RELIABLE -> "надёжный (AudioRecord)"
        else -> "звук не идёт"
    }

    /**
     * Что скорее всего происходит — в обычных словах.
     *
     * Не приговор, а самая правдоподобная причина по тем данным, что есть.
     */
    fun diagnosis(): String = when {
        // The when returns the first branch that matches, so the order is the priority: a missing
        // permission hides every later symptom.
        !micPermission -> "нет разрешения на микрофон"
        !running -> "усилитель не запущен — играть некуда или поток не открылся"
        mediaVolume == 0 -> "громкость медиа выведена в ноль"
        // Both zero-callback branches come before the starved rule, so that rule only runs when
        // callbackCount is at least 1.
        callbackCount == 0 && transport == TRANSPORT_RELIABLE -> "надёжный режим включён, но блоки не идут — устройства не открылись"
        callbackCount == 0 -> "поток открыт, но система не вызывает обработку (быстрый путь не работает)"
        micSilenced == true -> "микрофон заглушён системой или отобран другим приложением"
        // Fires when nearly every callback had no input (starved is at least callbackCount minus
        // STARVED_SLACK), only once more than STARVED_MIN_BLOCKS callbacks have run, and only on
        // the fast transport.
        starvedCallbacks >= callbackCount - TransportPlan.STARVED_SLACK &&
            callbackCount > TransportPlan.STARVED_MIN_BLOCKS && transport == TRANSPORT_FAST ->
            "выход работает, вход не отдаёт данных (дуплекс не тянет) — поможет надёжный режим"
        // A peak at or below -110 dBFS counts as silence; the same threshold is used for the
        // output check further down.
        inputPeakDbfs <= -110f -> "микрофон не слышит ничего"
        rateMismatch -> "частоты входа и выхода разошлись, ресемплера нет"
        // Silent output is blamed on processing only after input silence and a rate mismatch have
        // been ruled out.
        outputPeakDbfs <= -110f -> "обработка не даёт сигнала на выход"
        else -> "явных признаков нет, тракт выглядит живым"
    }

    /** Отчёт в виде JSON. */
    fun toJson(): String = JSONObject().apply {
        // The schema number lets readers of the JSON detect format changes; the field order below
        // has no meaning for JSONObject.
        put("schema", 1)
        put("app", app)
        put("installId", installId)
        put("model", model)
        put("androidSdk", androidSdk)
        put("appVersion", appVersion)
        put("running", running)
        put("paused", paused)
        put("routeName", routeName)
        put("routeQuality", routeQuality)
        put("sampleRate", sampleRate)
        put("inputSampleRate", inputSampleRate)
        put("rateMismatch", rateMismatch)
        put("framesPerBurst", framesPerBurst)
        put("outputBufferFrames", outputBufferFrames)
        put("inputBufferFrames", inputBufferFrames)
        put("exclusive", exclusive)
        put("lowLatency", lowLatency)
        put("unprocessedMic", unprocessedMic)
        // Unlike the constructor field, the JSON holds the transport label, not its numeric code.
        put("transport", transportName())
        put("callbackCount", callbackCount)
        put("starvedCallbacks", starvedCallbacks)
        put("xruns", xruns)
        put("restarts", restarts)
        put("lastError", lastError)
        put("inputPeakDbfs", inputPeakDbfs)
        put("outputPeakDbfs", outputPeakDbfs)
        put("mediaVolume", mediaVolume)
        put("mediaVolumeMax", mediaVolumeMax)
        // JSONObject.NULL keeps the micSilenced key present with an explicit null instead of
        // leaving it out.
        put("micSilenced", micSilenced ?: JSONObject.NULL)
        put("micPermission", micPermission)
        put("diagnosis", diagnosis())
    }.toString(2)
}
