package ru.rentezo.app.audio

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.rentezo.app.Prefs
import ru.rentezo.app.fitting.Params

/**
 * Управление движком усиления: запуск и остановка транспорта, параметры,
 * опрос состояния и публикация его в [state].
 */
object HearingEngine {

    private val _state = MutableStateFlow(HearingState())
    val state: StateFlow<HearingState> = _state.asStateFlow()

    /** Текущий маршрут вывода. */
    @Volatile
    private var route: OutputRoute = OutputRoute(0, "", RouteQuality.NONE)
    private val ints = IntArray(15)
    private val floats = FloatArray(3)

    /** Микрофон открыт без обработки (UNPROCESSED). */
    @Volatile
    private var unprocessedMic: Boolean = false

    /** Размер пакета параметров уже сверен с нативной стороной. */
    @Volatile
    private var layoutChecked: Boolean = false

    @Volatile
    private var paused = false
    private var poller: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Пускаем звук. false — выводить некуда или транспорт не запустился.
     */
    fun start(context: Context, params: Params): Boolean {
        val chosen = AudioRoute.currentOutput(context)
        route = chosen

        // An unusable route is still stored and published, so state shows why nothing started.
        if (!chosen.canStart) {
            publish()
            return false
        }

        // This is set before the transport starts, so the first publish already reports it.
        unprocessedMic = !AudioRoute.micIsProcessed(context)
        // Parameters are sent before any transport opens. A layout mismatch throws here, before
        // anything is started.
        setParams(params)
        // конкретное устройство вывода передаём только для GOOD, иначе 0 — по умолчанию
        val devId = if (chosen.quality == RouteQuality.GOOD) chosen.deviceId else 0
        // The native path gets the built-in mic id (0 if absent), the output id and the same
        // preset MediaRecorder would use.
        val ok = if (Prefs.reliableTransport) JavaTransport.start(context)
        else NativeBridge.nativeStart(
            AudioRoute.builtInMicId(context),
            devId,
            AudioRoute.inputPreset(context),
        )
        if (!ok) {
            publish()
            return false
        }
        // A successful start clears the pause and unmutes, so a mute left by muteNow or a pause
        // does not carry over.
        paused = false
        NativeBridge.nativeSetMuted(false)
        startPolling()
        return true
    }

    fun stop() {
        // Both transports are stopped, whichever one was started.
        JavaTransport.stop()
        NativeBridge.nativeStop()
        stopPolling()
        paused = false
        publish()
    }

    /** Пауза: глушит выход, транспорт продолжает работать. */
    fun setPaused(value: Boolean) {
        // The flag is also copied into every later setParams call.
        paused = value
        NativeBridge.nativeSetMuted(value)
        publish()
    }

    /** Немедленно заглушить выход, не меняя флага паузы. */
    fun muteNow() {
        // This does not publish or touch the paused flag. It stays muted until setPaused(false) or
        // the next start.
        NativeBridge.nativeSetMuted(true)
    }

    /**
     * Передаёт параметры в нативную часть, подставляя текущий флаг [paused].
     */
    fun setParams(params: Params) {
        // при первом вызове сверяем размер пакета параметров с C++
        if (!layoutChecked) {
            val n = NativeBridge.nativeParamsSize()
            // Each parameter set is expected to be Params.FLOATS (99) floats. On a mismatch
            // layoutChecked stays false, so the check repeats on the next call.
            if (n != Params.FLOATS) error("Раскладка настроек разъехалась: Kotlin ${Params.FLOATS}, C++ $n")
            layoutChecked = true
        }
        NativeBridge.nativeSetParams(params.copy(muted = paused).toFloatArray())
    }

    /** Счётчик блоков из нативного состояния. */
    @Synchronized
    fun blocksNow(): Int {
        NativeBridge.nativeReadState(ints, floats)
        // Index 13 of the native state holds the block counter.
        return ints[13]
    }

    /** Пиковый уровень входа из нативного состояния. */
    @Synchronized
    fun inputPeakNow(): Float {
        NativeBridge.nativeReadState(ints, floats)
        return floats[0]
    }

    /** Перечитать маршрут вывода и опубликовать состояние. */
    fun refreshRoute(context: Context) {
        route = AudioRoute.currentOutput(context)
        // Наушники выдернули на ходу: в динамик телефона не играем — глушим и гасим службу.
        if (!route.canStart && _state.value.running) { muteNow(); HearingService.stop(context) }
        publish()
    }

    /** Публикация состояния каждые 50 мс в отдельном потоке. */
    private fun startPolling() {
        // A repeated start keeps the existing poller instead of creating a second thread.
        if (poller != null) return
        poller = HandlerThread("rentezo-meters").also { it.start() }
        val h = Handler(poller!!.looper)
        handler = h
        val tick = object : Runnable {
            override fun run() {
                publish()
                // The runnable reposts itself, about 20 publishes per second, until stopPolling
                // clears the queue.
                h.postDelayed(this, 50)
            }
        }
        h.post(tick)
    }

    private fun stopPolling() {
        // Callbacks are removed first so the tick cannot repost itself. Then the thread quits.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        poller?.quitSafely()
        poller = null
    }

    @Synchronized
    internal fun publish() {
        NativeBridge.nativeReadState(ints, floats)
        // при работающем Java-транспорте размеры, частота и недогрузы берутся из него
        val java = ints[14] == TRANSPORT_RELIABLE && JavaTransport.isRunning
        val rate = if (java) JavaTransport.sampleRate else ints[1]
        _state.value = HearingState(
            ints[0] == 1,
            paused,
            route,
            rate,
            if (java) JavaTransport.blockFrames else ints[2],
            if (java) JavaTransport.blockFrames * JavaTransport.primeBlocks else ints[3],
            if (java) JavaTransport.blockFrames else ints[4],
            if (java) rate else ints[11],
            ints[12] == 1,
            ints[5] == 1,
            ints[6] == 1,
            if (java) JavaTransport.underruns else ints[7],
            ints[8],
            ints[13],
            ints[9],
            ints[10],
            floats[0],
            floats[1],
            floats[2],
            unprocessedMic,
            ints[14],
        )
    }
}
