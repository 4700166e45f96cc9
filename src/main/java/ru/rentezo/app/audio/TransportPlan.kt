package ru.rentezo.app.audio

/**
 * Планировщик транспорта — константы и чистая логика выбора частоты, размеров буферов и стражей потока.
 */
object TransportPlan {

    /** Запасные частоты дискретизации в порядке приоритета; нативная частота пробуется первой в [chooseRate]. */
    val FALLBACK_RATES: List<Int> = listOf(48000, 44100, 16000)

    /** Наименьший блок (~4 мс). */
    const val MIN_BLOCK_MS = 4

    /** Наибольший блок (~21 мс). */
    const val MAX_BLOCK_MS = 21

    const val MIN_BLOCK_FRAMES = 64

    // Байт на кадр входа и выхода.
    private const val IN_BYTES_PER_FRAME = 2
    private const val OUT_BYTES_PER_FRAME = 4

    /** Запас ввода в блоках. */
    const val INPUT_BLOCKS = 4

    /** Верхняя граница запаса вывода в блоках (см. [shouldGrow]). */
    const val MAX_PRIME_BLOCKS = 10

    // Сколько поток может стоять без новых блоков, прежде чем считается застрявшим.
    const val STALL_MS = 2000L

    // Судья голодания быстрого пути, см. [fastPathFailing].
    const val STARVED_JUDGE_MS = 3000L
    const val STARVED_MIN_BLOCKS = 40
    const val STARVED_SLACK = 8
    const val DEAD_STREAM_MS = 2000L
    const val STALL_GRACE_MS = 3000L
    const val GROW_COOLDOWN_MS = 1500L
    const val START_PRIME_BLOCKS = 2

    /**
     * Выбор частоты дискретизации: сначала [nativeRate] (если > 0), затем [FALLBACK_RATES] без повтора
     * нативной. Возвращает первую, для которой [supported] даёт true, иначе null.
     */
    fun chooseRate(nativeRate: Int, supported: (Int) -> Boolean): Int? {
        val order = buildList {
            if (nativeRate > 0) add(nativeRate)
            // Skipping nativeRate keeps it from being tried twice. With nativeRate ≤ 0, only the
            // fallbacks are tried.
            FALLBACK_RATES.forEach { if (it != nativeRate) add(it) }
        }
        // supported is called in list order and stops at the first true.
        return order.firstOrNull(supported)
    }

    /**
     * Размер медиа-блока в кадрах: [burstFrames], а без него ~10 мс, но в границах ~4..21 мс
     * (не меньше [MIN_BLOCK_FRAMES] и не больше 4096 кадров).
     */
    fun blockFor(sampleRate: Int, burstFrames: Int): Int {
        // Example at 48000 with no burst: target 480, range 192..1008, result 480. At 8000 the 4
        // ms floor is 32 frames, so MIN_BLOCK_FRAMES raises it to 64.
        val target = if (burstFrames > 0) burstFrames else sampleRate / 100 // без пакета — оценка на 10 мс
        val lo = maxOf(MIN_BLOCK_FRAMES, sampleRate * MIN_BLOCK_MS / 1000)
        // maxOf(lo, …) keeps hi ≥ lo, so coerceIn never gets an empty range, which would throw.
        val hi = maxOf(lo, minOf(4096, sampleRate * MAX_BLOCK_MS / 1000))
        return target.coerceIn(lo, hi)
    }

    /**
     * План буферов для частоты: блок из [blockFor], размеры ввода и вывода не меньше системных минимумов.
     */
    fun buffers(sampleRate: Int, burstFrames: Int, minInputBytes: Int, minOutputBytes: Int): Buffers {
        val blockFrames = blockFor(sampleRate, burstFrames)
        // Input holds INPUT_BLOCKS blocks of IN_BYTES_PER_FRAME (4 × 2 = 8 bytes per frame).
        // Output is sized for MAX_PRIME_BLOCKS blocks of OUT_BYTES_PER_FRAME (10 × 4 = 40).
        return Buffers(
            blockFrames = blockFrames,
            inputBytes = maxOf(minInputBytes, blockFrames * INPUT_BLOCKS * IN_BYTES_PER_FRAME),
            outputBytes = maxOf(minOutputBytes, blockFrames * MAX_PRIME_BLOCKS * OUT_BYTES_PER_FRAME),
            primeBlocks = START_PRIME_BLOCKS,
        )
    }

    data class Buffers(
        val blockFrames: Int,
        val inputBytes: Int,
        val outputBytes: Int,
        val primeBlocks: Int,
    )

    /**
     * Задержка (мс) = (запас вывода + текущий блок) в кадрах, делённая на частоту. 0 при sampleRate ≤ 0.
     */
    fun latencyMs(sampleRate: Int, blockFrames: Int, primeBlocks: Int): Int =
        if (sampleRate <= 0) 0 else blockFrames * (primeBlocks + 1) * 1000 / sampleRate

    /**
     * Сбоит ли быстрый путь (transport == [TRANSPORT_FAST]): нет ни одного блока после [STALL_MS], либо после
     * [STARVED_JUDGE_MS] блоков больше [STARVED_MIN_BLOCKS] и почти все (с точностью до [STARVED_SLACK])
     * голодные. Прочие транспорты не проверяются.
     */
    fun fastPathFailing(transport: Int, blocks: Int, starved: Int, sinceStartMs: Long): Boolean {
        if (transport != TRANSPORT_FAST) return false
        if (sinceStartMs >= STALL_MS && blocks == 0) return true
        // Example: at 3000 ms with 50 blocks, 42 or more starved blocks count as failing.
        return sinceStartMs >= STARVED_JUDGE_MS &&
            blocks > STARVED_MIN_BLOCKS &&
            starved >= blocks - STARVED_SLACK
    }

    /**
     * Надо ли увеличить запас вывода: появились новые недозаезды, запас ещё меньше [MAX_PRIME_BLOCKS]
     * и с прошлого роста прошло не меньше [GROW_COOLDOWN_MS].
     */
    fun shouldGrow(
        underruns: Int,
        lastSeenUnderruns: Int,
        primeBlocks: Int,
        sinceGrowMs: Long,
    ): Boolean = primeBlocks < MAX_PRIME_BLOCKS &&
        sinceGrowMs >= GROW_COOLDOWN_MS &&
        underruns > lastSeenUnderruns

    /**
     * Застрял ли поток: после [STALL_GRACE_MS] от старта счётчик блоков не менялся не меньше [STALL_MS].
     */
    fun stalled(blocksNow: Int, blocksBefore: Int, sinceChangeMs: Long, sinceStartMs: Long): Boolean {
        // Within the first STALL_GRACE_MS a stream with no blocks is never stalled, while
        // fastPathFailing can already fire at STALL_MS.
        if (sinceStartMs < STALL_GRACE_MS) return false
        if (blocksNow != blocksBefore) return false
        return sinceChangeMs >= STALL_MS
    }
}
