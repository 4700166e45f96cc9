/*
 * Runs a real-time audio loop: mono 16-bit microphone blocks go through NativeBridge block
 * processing into a stereo buffer, which is written to an AudioTrack. start picks a sample rate
 * and buffer plan through TransportPlan, starts the native block side, then launches a worker
 * thread running pump. pump opens the recorder and track, runs streamLoop and, in its finally,
 * releases everything and resets the shared state. The volatile status fields are written by start
 * and by the worker and can be read from any thread; stop ends a session by clearing isRunning and
 * joining the worker.
 */
package ru.rentezo.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log

/**
 * Java-цикл канала: микрофон -> нативная обработка -> воспроизведение.
 *
 * Частоту и размер блока выбираем заранее. Старт закачивает между записью и
 * воспроизведением несколько блоков тишины; при недогрузках добавляется ещё один блок.
 *
 * Поток работает с повышенным приоритетом, отладочный вывод только при недогрузках и в запуске.
 *
 * Вся арифметика — в TransportPlan.
 */
object JavaTransport {
    private const val TAG = "RenteZoTransport"

    /** Идёт ли проход — и по каким параметрам. */
    @Volatile
    var isRunning = false
        private set

    /**
     * Holds the chosen rate during a session; pump's teardown resets it to 0, together with
     * blockFrames and primeBlocks.
     */
    @Volatile
    var sampleRate = 0
        private set

    /** Размер текущего блока в кадрах. Диагностика. */
    @Volatile
    var blockFrames = 0
        private set

    /** Сколько блоков заранее закачано между записью и воспроизведением (растёт при
     *  недогрузках). Диагностика. */
    @Volatile
    var primeBlocks = 0
        private set

    /**
     * Mirrors the current track's underrunCount; it is reset only in start, so after a session it
     * keeps the last value.
     */
    @Volatile
    var underruns = 0
        private set

    /** SystemClock.elapsedRealtime момента старта. */
    @Volatile
    var startedAtMs = 0L
        private set

    /** Оценка задержки цепочки по частоте, размеру блока и числу закачанных блоков. */
    val latencyMs: Int
        get() = TransportPlan.latencyMs(sampleRate, blockFrames, primeBlocks)

    /**
     * The thread running pump; stop nulls it before joining, so a second stop returns at once.
     */
    @Volatile
    private var worker: Thread? = null

    /**
     * Поднимает канал. Частоту и размер буфера выбираем разом (TransportPlan).
     * Нативный блок поднимаем под выбранную частоту до старта цикла.
     */
    fun start(context: Context): Boolean {
        // isRunning becomes true only after the native start succeeds, so a failed start leaves
        // later calls free to retry.
        if (isRunning) return true
        val app = context.applicationContext
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A missing or unparsable property becomes 0, and TransportPlan receives that 0.
        val nativeRate =
            audio
                .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                ?.toIntOrNull() ?: 0
        val lowLatencyFrames =
            audio
                .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
                ?.toIntOrNull() ?: 0

        // A rate qualifies only if both the mono input and the stereo output report a positive
        // minimum buffer for it.
        val rate =
            TransportPlan.chooseRate(nativeRate) { r ->
                minInput(r) > 0 && minOutput(r) > 0
            }
        if (rate == null) {
            Log.w(TAG, "ни одна частота не подошла")
            return false
        }
        val plan =
            TransportPlan.buffers(
                sampleRate = rate,
                burstFrames = lowLatencyFrames,
                minInputBytes = minInput(rate),
                minOutputBytes = minOutput(rate),
            )

        sampleRate = rate
        blockFrames = plan.blockFrames
        primeBlocks = plan.primeBlocks
        underruns = 0
        Log.i(
            TAG,
            "надёжный режим: $rate Гц, блок ${plan.blockFrames} кадров, " +
                "наполнение ${plan.primeBlocks}, задержка ~$latencyMs мс",
        )

        // The native side is started before the worker exists, so nativeBlockProcess never runs
        // without it; on refusal no thread is created.
        if (!NativeBridge.nativeBlockStart(rate)) {
            Log.w(TAG, "нативная сторона не приняла старт: занята быстрым транспортом")
            return false
        }
        // Set before the thread starts, so the loop's first check of isRunning passes.
        isRunning = true
        startedAtMs = SystemClock.elapsedRealtime()
        worker =
            Thread({ pump(app, rate, plan) }, "rentezo-transport").also { it.start() }
        return true
    }

    /**
     * The loop sees the cleared flag only after its current blocking read or write returns; if the
     * join times out, pump's finally still runs later and resets the state.
     */
    fun stop() {
        isRunning = false
        val t = worker ?: return
        worker = null
        t.interrupt()
        t.join(700)
        if (t.isAlive) Log.w(TAG, "поток транспорта не завершился за 700 мс")
    }

    /** Минимальный буфер записи в байтах; 0, если частота не поддерживается. */
    internal fun minInput(rate: Int): Int =
        runCatching { AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) }
            .getOrDefault(0).coerceAtLeast(0)

    /**
     * Same as minInput, but for 16-bit stereo output; exceptions and negative error codes both
     * become 0.
     */
    internal fun minOutput(rate: Int): Int =
        runCatching { AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) }
            .getOrDefault(0).coerceAtLeast(0)

    private fun pump(
        app: Context,
        rate: Int,
        plan: TransportPlan.Buffers,
    ) {
        // URGENT_AUDIO is tried first and AUDIO if that throws; failure of both is ignored and the
        // loop runs at normal priority.
        runCatching {
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO,
            )
        }.onFailure {
            runCatching {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            }
        }

        var recorder: AudioRecord? = null
        var track: AudioTrack? = null
        try {
            // Returning early here still goes through finally, so an already opened recorder is
            // released and the native side is stopped.
            recorder = openRecord(app, rate, plan.inputBytes) ?: return
            track = openTrack(app, rate, plan.outputBytes) ?: return
            streamLoop(recorder, track, plan)
        } catch (e: Throwable) {
            // Любая ошибка только завершает текущую сессию.
            Log.w(TAG, "транспорт остановлен: $e")
        } finally {
            // isRunning is cleared only after the devices are released and the native side is
            // stopped, so a start call during teardown returns true without starting anything.
            stopQuietly(recorder, track)
            NativeBridge.nativeBlockStop()
            isRunning = false
            blockFrames = 0
            primeBlocks = 0
            sampleRate = 0
        }
    }

    /** Останавливает и освобождает запись и воспроизведение, не пропуская исключений. */
    private fun stopQuietly(
        recorder: AudioRecord?,
        track: AudioTrack?,
    ) {
        // The recorder is stopped first; the track is paused, then flushed so queued audio is
        // discarded before release.
        recorder?.let { runCatching { it.stop() } }
        track?.let { runCatching { it.pause() } }
        track?.let { runCatching { it.flush() } }
        recorder?.let { runCatching { it.release() } }
        track?.let { runCatching { it.release() } }
    }

    private fun streamLoop(
        recorder: AudioRecord,
        track: AudioTrack,
        plan: TransportPlan.Buffers,
    ) {
        // mic holds one block of mono samples; out is twice as long because stereo output
        // interleaves one short per channel.
        val mic = ShortArray(plan.blockFrames)
        val out = ShortArray(plan.blockFrames * 2)
        // This is a count of shorts, not frames: with blockFrames 192 it is 384 shorts, which is
        // one block of 192 stereo frames.
        val primeFrames = plan.blockFrames * 2
        val prime = ShortArray(primeFrames) // нули — тишина для закачки
        // A local count of silence blocks queued so far; primeBlocks is updated from it only when
        // it grows.
        var primed = plan.primeBlocks
        var lastFillAt = SystemClock.elapsedRealtime()

        recorder.startRecording()
        // Returning here skips play; pump's finally still releases both devices.
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            Log.w(TAG, "запись не пошла")
            return
        }
        // Сбрасываем то, что уже накопилось во входном буфере.
        drain(recorder, mic)

        // Заранее закачиваем тишину между записью и воспроизведением.
        repeat(primed) { track.write(prime, 0, primeFrames, AudioTrack.WRITE_BLOCKING) }
        // Playback starts behind the queued silence, and that silence is the margin against
        // underruns.
        track.play()

        var lastUnderrunCount = 0
        while (isRunning) {
            // For mono 16-bit audio the returned count is both samples and frames.
            val read = recorder.read(mic, 0, mic.size, AudioRecord.READ_BLOCKING)
            // 0 means nothing arrived and the read is retried; a negative value is an AudioRecord
            // error code and ends the session.
            if (read <= 0) {
                if (read < 0) {
                    Log.w(TAG, "чтение вернуло ошибку $read")
                    break
                }
                continue
            }

            // The result is the number of stereo frames placed in out; 0 or less ends the session.
            val written = NativeBridge.nativeBlockProcess(mic, out, read)
            if (written <= 0) {
                Log.w(TAG, "обработка вернула $written")
                break
            }
            // Frames are converted to shorts: 192 written frames become 384 shorts.
            track.write(out, 0, written * 2, AudioTrack.WRITE_BLOCKING)

            // The count is cumulative for this track, so the public field is assigned only when it
            // changes.
            val u = track.underrunCount
            if (u != underruns) underruns = u
            // Решение о добавлении ещё одного блока тишины принимает TransportPlan.
            if (TransportPlan.shouldGrow(u, lastUnderrunCount, primed, SystemClock.elapsedRealtime() - lastFillAt)) {
                // Each extra block permanently adds one block of latency for the rest of the
                // session.
                track.write(prime, 0, primeFrames, AudioTrack.WRITE_BLOCKING)
                primed++
                primeBlocks = primed
                lastFillAt = SystemClock.elapsedRealtime()
                Log.i(TAG, "недогрузки ($u) — наполнение до $primed, задержка ~$latencyMs мс")
            }
            // Updated on every pass, so shouldGrow compares only against the count from the
            // previous block.
            lastUnderrunCount = u
        }
    }

    /** Вычитывает без ожидания до 64 блоков, пока во входном буфере есть данные. */
    private fun drain(
        recorder: AudioRecord,
        buf: ShortArray,
    ) {
        // The loop stops at the first read that returns nothing or an error, after at most 64
        // reads.
        repeat(64) {
            if (recorder.read(buf, 0, buf.size, AudioRecord.READ_NON_BLOCKING) <= 0) return
        }
    }

    private fun openRecord(
        app: Context,
        rate: Int,
        bufferBytes: Int,
    ): AudioRecord? {
        val recorder =
            runCatching {
                // The input source comes from AudioRoute and the buffer size from the plan.
                AudioRecord(
                    AudioRoute.mediaRecorderSource(app),
                    rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferBytes,
                )
            }.getOrElse { e ->
                Log.w(TAG, "не удалось создать AudioRecord: $e")
                return null
            }
        // The constructor can return an object that failed to initialize; it is released here
        // because the caller only gets null.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "AudioRecord не инициализировался")
            recorder.release()
            return null
        }
        // Предпочитаем встроенный микрофон, если он найден.
        AudioRoute.builtInMicDevice(app)?.let { runCatching { recorder.setPreferredDevice(it) } }
        return recorder
    }

    private fun openTrack(
        app: Context,
        rate: Int,
        bufferBytes: Int,
    ): AudioTrack? {
        val attributes =
            AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        val format =
            AudioFormat
                .Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build()
        val track =
            runCatching {
                // The track requests low-latency streaming with the plan's output buffer size; a
                // failure to build it is logged and turned into null.
                AudioTrack
                    .Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(format)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(bufferBytes)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build()
            }.getOrElse { e ->
                Log.w(TAG, "не удалось создать AudioTrack: $e")
                return null
            }
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            Log.w(TAG, "AudioTrack не инициализировался")
            track.release()
            return null
        }

        // Выход закрепляем за устройством только при хорошем маршруте.
        val route = AudioRoute.currentOutput(app)
        // If no device is found or setPreferredDevice throws, the track stays on default routing.
        if (route.quality == RouteQuality.GOOD) {
            AudioRoute.outputDevice(app, route.deviceId)
                ?.let { runCatching { track.setPreferredDevice(it) } }
        }
        return track
    }
}
