package ru.rentezo.app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build

/**
 * Выбор аудиоустройств: куда выводить усиленный звук, какой микрофон брать
 * и каким источником записи его открывать.
 */
object AudioRoute {

    /**
     * deviceId 0 is the same "no device" value that outputDevice rejects and that builtInMicId
     * returns when there is no microphone.
     */
    private val NONE = OutputRoute(deviceId = 0, name = "", quality = RouteQuality.NONE)

    /**
     * Лучший из подключённых выходов (меньший ordinal качества — лучше).
     * Если подходящих нет, но есть встроенный динамик или наушник телефона, возвращается
     * маршрут FORBIDDEN «Динамик телефона»; если нет ничего — [NONE].
     */
    fun currentOutput(context: Context): OutputRoute {
        val mgr = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var best: OutputRoute? = null
        var hasBuiltIn = false
        for (dev in mgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            val quality = qualityOf(dev.type)
            when {
                // встроенный выход телефона только запоминаем
                quality == RouteQuality.FORBIDDEN -> hasBuiltIn = true
                quality == RouteQuality.NONE -> {}
                // A lower ordinal wins. Because the comparison is strict, on a tie the device
                // listed first is kept.
                best == null || quality.ordinal < best.quality.ordinal -> {
                    best = OutputRoute(dev.id, describe(dev), quality)
                }
            }
        }
        // The phone's own speaker gets id 0, so the default device is used. Its FORBIDDEN quality
        // still tells callers that audio must not be routed there.
        return best ?: if (hasBuiltIn) OutputRoute(
            0,
            "Динамик телефона",
            RouteQuality.FORBIDDEN,
        ) else NONE
    }

    /** Id встроенного микрофона; 0, если его нет. */
    fun builtInMicId(context: Context): Int {
        val mgr = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return mgr.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }?.id ?: 0
    }

    /** То же устройство, но объектом. */
    fun builtInMicDevice(context: Context): AudioDeviceInfo? {
        val mgr = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return mgr.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
    }

    /**
     * Устройство вывода по id; null, если id равен 0 или устройство уже отключено.
     */
    fun outputDevice(context: Context, deviceId: Int): AudioDeviceInfo? {
        // 0 is the no-device id used throughout, so there is no need to query the device list.
        if (deviceId == 0) return null
        val mgr = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return mgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.id == deviceId }
    }

    /**
     * Источник записи для MediaRecorder: UNPROCESSED, если телефон его поддерживает,
     * иначе VOICE_RECOGNITION.
     */
    fun mediaRecorderSource(context: Context): Int =
        if (inputPreset(context) == MediaRecorder.AudioSource.UNPROCESSED)
            /**
             * This delegates to inputPreset, so MediaRecorder and the engine always pick the same
             * source.
             */
            MediaRecorder.AudioSource.UNPROCESSED
        else MediaRecorder.AudioSource.VOICE_RECOGNITION

    /**
     * Источник для движка: UNPROCESSED, если свойство
     * SUPPORT_AUDIO_SOURCE_UNPROCESSED равно "true", иначе VOICE_RECOGNITION.
     */
    fun inputPreset(context: Context): Int {
        val mgr = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // getProperty may return null, and a null result counts as not supported, the same as any
        // value other than "true".
        return if (mgr.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true")
            MediaRecorder.AudioSource.UNPROCESSED
        else MediaRecorder.AudioSource.VOICE_RECOGNITION
    }

    /** true, если микрофон открывается не как UNPROCESSED, то есть с обработкой телефона. */
    fun micIsProcessed(context: Context): Boolean = inputPreset(context) != MediaRecorder.AudioSource.UNPROCESSED

    /**
     * Качество маршрута по типу устройства вывода.
     */
    private fun qualityOf(type: Int): RouteQuality = when (type) {
        // встроенные наушник и динамик телефона
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> RouteQuality.FORBIDDEN
        AudioDeviceInfo.TYPE_HEARING_AID -> RouteQuality.HEARING_AID
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> RouteQuality.GOOD
        // Both Bluetooth profiles rank POOR, so any wired or USB output wins over them.
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> RouteQuality.POOR
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> RouteQuality.POOR
        AudioDeviceInfo.TYPE_USB_HEADSET -> RouteQuality.GOOD
        else -> when {
            type == AudioDeviceInfo.TYPE_USB_DEVICE -> RouteQuality.GOOD
            // BLE-гарнитуры: тип есть только с API 31
            Build.VERSION.SDK_INT >= 31 && type == AudioDeviceInfo.TYPE_BLE_HEADSET ->
                RouteQuality.ACCEPTABLE
            else -> RouteQuality.NONE
        }
    }

    /**
     * Понятное имя: вид устройства, а через тире — имя продукта, если оно непустое
     * и не совпадает с моделью телефона.
     */
    private fun describe(d: AudioDeviceInfo): String {
        val label = when (d.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth-гарнитура"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth-наушники"
            AudioDeviceInfo.TYPE_HEARING_AID -> "Слуховой аппарат"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Проводные наушники"
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB-наушники"
            else -> "Наушники"
        }
        // A null or blank product name becomes empty, so only the label is shown.
        val product = d.productName?.toString()?.trim().orEmpty()
        // For example, "Проводные наушники — X" for a product X. A product name equal to
        // Build.MODEL is dropped, so only the label is shown.
        return if (product.isNotEmpty() && product != Build.MODEL) "$label — $product" else label
    }
}
