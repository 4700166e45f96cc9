package ru.rentezo.app.audio

/**
 * Мост к нативному ядру обработки (src/main/cpp, библиотека librentezo).
 */
object NativeBridge {
    init {
        System.loadLibrary("rentezo")
    }

    /** Размер пакета параметров на стороне C++, во float. */
    external fun nativeParamsSize(): Int

    /** Параметры в раскладке Params.toFloatArray. */
    external fun nativeSetParams(params: FloatArray)

    external fun nativeSetMuted(muted: Boolean)

    /** Быстрый транспорт (AAudio); false — потоки не открылись. */
    external fun nativeStart(micId: Int, outId: Int, inputPreset: Int): Boolean

    external fun nativeStop()

    /** Состояние: 15 целых и 3 вещественных (см. HearingEngine.publish). */
    external fun nativeReadState(ints: IntArray, floats: FloatArray)

    /** Надёжный транспорт: подготовить ядро; false, пока работает быстрый. */
    external fun nativeBlockStart(sampleRate: Int): Boolean

    /** Обработать блок: моно вход, стерео выход; возвращает записанные кадры. */
    external fun nativeBlockProcess(mic: ShortArray, out: ShortArray, frames: Int): Int

    external fun nativeBlockStop()

    /** Офлайн-самопроверка обработки; null — не удалось. */
    external fun nativeSelfTest(params: FloatArray, sampleRate: Float): FloatArray?
}
