// JNI для ru.rentezo.app.audio.NativeBridge (Kotlin object: методы экземплярные, jobject thiz)
// и два транспорта поверх одного Engine: быстрый (AAudio, обработка в колбэке вывода) и
// надёжный (блоки из Java: AudioRecord -> nativeBlockProcess -> AudioTrack).
#include <aaudio/AAudio.h>
#include <jni.h>

#include <algorithm>
#include <atomic>
#include <cmath>
#include <cstring>
#include <mutex>
#include <thread>
#include <vector>

#include "engine.h"
#include "selftest.h"

namespace {

// Раскладка nativeReadState (см. HearingEngine.publish).
enum {
    kRunning,     // 0: 1, пока работает любой транспорт
    kRate,        // 1: частота вывода (блоков), Гц
    kBurst,       // 2: кадров в пакете вывода AAudio / в последнем блоке
    kOutBuf,      // 3: размер буфера вывода AAudio, кадров
    kInBuf,       // 4: размер буфера ввода AAudio, кадров
    kExclusive,   // 5: оба потока получили EXCLUSIVE
    kLowLatency,  // 6: оба потока получили LOW_LATENCY
    kXruns,       // 7: недогрузки вывода (AAudioStream_getXRunCount)
    kRestarts,    // 8: перезапуски потоков после ошибки
    kStarved,     // 9: колбэки, в которых вход не дал ни кадра
    kLastError,   // 10: последний код ошибки AAudio (0 — нет)
    kInRate,      // 11: частота ввода, Гц
    kMismatch,    // 12: 1 — частоты ввода и вывода различаются
    kCallbacks,   // 13: колбэки/блоки обработки
    kTransport,   // 14: 0 нет, 1 быстрый, 2 надёжный
    kInts
};
enum { kInPeakDb, kOutPeakDb, kLatencyMs, kFloats };

std::atomic<int> gInts[kInts];
std::atomic<float> gInPeak{0}, gOutPeak{0}, gLatencyMs{0};

rz::Engine gEngine;  // живой движок: им пользуется один транспорт за раз
std::mutex gParamMu;  // gPending пишет Java, поток звука забирает через try_lock
rz::Params gPending;
std::atomic<bool> gDirty{false}, gMuted{false};
std::mutex gTransportMu;  // старт, стоп и перезапуск транспортов

void set(int i, int v) { gInts[i].store(v, std::memory_order_relaxed); }
int get(int i) { return gInts[i].load(std::memory_order_relaxed); }

// Подготовить движок к частоте с последними параметрами (звук в этот момент не идёт).
bool prepareEngine(int rate) {
    std::lock_guard<std::mutex> lk(gParamMu);
    gEngine.setParams(gPending);
    gDirty = false;
    return gEngine.prepare(rate);
}

// Один шаг обработки в потоке звука: новые параметры — только если замок свободен.
void processLive(const float* in, float* out, int n) {
    if (gDirty.load(std::memory_order_acquire) && gParamMu.try_lock()) {
        gEngine.setParams(gPending);
        gDirty = false;
        gParamMu.unlock();
    }
    gEngine.process(in, out, n, gMuted.load(std::memory_order_relaxed));
    gInPeak.store(gEngine.inPeak, std::memory_order_relaxed);
    gOutPeak.store(gEngine.outPeak, std::memory_order_relaxed);
}

void stopped() {
    set(kRunning, 0);
    set(kTransport, 0);
    gInPeak = gOutPeak = 0;
}

// ---- быстрый транспорт: AAudio ----

struct Fast {
    AAudioStream *in = nullptr, *out = nullptr;
    bool inFloat = true, outFloat = true;
    int micId = 0, outId = 0, preset = 0, inBurst = 0, cap = 0;
    std::vector<float> inF, outF;
    std::vector<int16_t> inS;
    std::atomic<bool> drain{false}, wanted{false}, restarting{false};
} gFast;

// Чтение входа без ожидания в gFast.inF; недостающее добивается тишиной.
int readInput(int m) {
    Fast& f = gFast;
    const aaudio_result_t r =
        AAudioStream_read(f.in, f.inFloat ? (void*)f.inF.data() : (void*)f.inS.data(), m, 0);
    const int got = std::max(0, int(r));
    if (!f.inFloat)
        for (int i = 0; i < got; i++) f.inF[i] = f.inS[i] / 32768.f;
    std::fill(f.inF.begin() + got, f.inF.begin() + m, 0.f);
    return got;
}

aaudio_data_callback_result_t onAudio(AAudioStream*, void*, void* audio, int32_t n) {
    Fast& f = gFast;
    if (f.drain.exchange(false)) {  // первый колбэк: сбросить накопившийся вход
        for (int i = 0; i < 64 && readInput(f.cap) > 0; i++) {}
    } else {  // вход не копит задержку: лишнее сверх двух пакетов отбрасываем
        int64_t extra = AAudioStream_getFramesWritten(f.in) - AAudioStream_getFramesRead(f.in) - n -
                        2 * f.inBurst;
        while (extra > 0) {
            const int got = readInput(int(std::min<int64_t>(extra, f.cap)));
            if (got <= 0) break;
            extra -= got;
        }
    }
    bool starved = true;
    for (int done = 0; done < n;) {
        const int m = std::min(f.cap, n - done);
        if (readInput(m) > 0) starved = false;
        processLive(f.inF.data(), f.outF.data(), m);
        if (f.outFloat) {
            std::memcpy(static_cast<float*>(audio) + 2 * done, f.outF.data(), sizeof(float) * 2 * m);
        } else {
            int16_t* o = static_cast<int16_t*>(audio) + 2 * done;
            for (int i = 0; i < 2 * m; i++)
                o[i] = int16_t(std::lrint(std::clamp(f.outF[i], -1.f, 32767 / 32768.f) * 32768));
        }
        done += m;
    }
    gInts[kCallbacks].fetch_add(1, std::memory_order_relaxed);
    if (starved) gInts[kStarved].fetch_add(1, std::memory_order_relaxed);
    set(kXruns, AAudioStream_getXRunCount(f.out));
    return AAUDIO_CALLBACK_RESULT_CONTINUE;
}

void closeFast() {
    Fast& f = gFast;
    for (AAudioStream** s : {&f.out, &f.in}) {  // вывод первым: колбэк больше не придёт
        if (!*s) continue;
        AAudioStream_requestStop(*s);
        AAudioStream_close(*s);
        *s = nullptr;
    }
}

void onError(AAudioStream*, void*, aaudio_result_t err);

AAudioStreamBuilder* builder(aaudio_direction_t dir, int deviceId) {
    AAudioStreamBuilder* b = nullptr;
    if (AAudio_createStreamBuilder(&b) != AAUDIO_OK) return nullptr;
    AAudioStreamBuilder_setDirection(b, dir);
    if (deviceId != 0) AAudioStreamBuilder_setDeviceId(b, deviceId);
    AAudioStreamBuilder_setPerformanceMode(b, AAUDIO_PERFORMANCE_MODE_LOW_LATENCY);
    AAudioStreamBuilder_setSharingMode(b, AAUDIO_SHARING_MODE_EXCLUSIVE);
    AAudioStreamBuilder_setFormat(b, AAUDIO_FORMAT_PCM_FLOAT);
    AAudioStreamBuilder_setErrorCallback(b, onError, nullptr);
    return b;
}

// Открыть и запустить оба потока (под gTransportMu). Вывод первым: его частота задаёт ввод.
aaudio_result_t openFast() {
    Fast& f = gFast;
    AAudioStreamBuilder* b = builder(AAUDIO_DIRECTION_OUTPUT, f.outId);
    if (!b) return AAUDIO_ERROR_UNAVAILABLE;
    AAudioStreamBuilder_setChannelCount(b, 2);
    AAudioStreamBuilder_setDataCallback(b, onAudio, nullptr);
    aaudio_result_t r = AAudioStreamBuilder_openStream(b, &f.out);
    AAudioStreamBuilder_delete(b);
    if (r != AAUDIO_OK) {
        f.out = nullptr;
        return r;
    }
    const int rate = AAudioStream_getSampleRate(f.out);

    if (!(b = builder(AAUDIO_DIRECTION_INPUT, f.micId))) return AAUDIO_ERROR_UNAVAILABLE;
    AAudioStreamBuilder_setChannelCount(b, 1);
    AAudioStreamBuilder_setSampleRate(b, rate);
    if (f.preset > 0) AAudioStreamBuilder_setInputPreset(b, f.preset);
    r = AAudioStreamBuilder_openStream(b, &f.in);
    AAudioStreamBuilder_delete(b);
    if (r != AAUDIO_OK) {
        f.in = nullptr;
        return r;
    }
    if (AAudioStream_getChannelCount(f.in) != 1 || AAudioStream_getChannelCount(f.out) != 2)
        return AAUDIO_ERROR_ILLEGAL_ARGUMENT;

    f.inFloat = AAudioStream_getFormat(f.in) == AAUDIO_FORMAT_PCM_FLOAT;
    f.outFloat = AAudioStream_getFormat(f.out) == AAUDIO_FORMAT_PCM_FLOAT;
    const int burst = AAudioStream_getFramesPerBurst(f.out);
    AAudioStream_setBufferSizeInFrames(f.out, 2 * burst);
    f.inBurst = AAudioStream_getFramesPerBurst(f.in);
    f.cap = std::max(4096, 8 * burst);
    f.inF.assign(f.cap, 0.f);
    f.outF.assign(2 * f.cap, 0.f);
    f.inS.assign(f.cap, 0);
    const int inRate = AAudioStream_getSampleRate(f.in);
    const int outBuf = AAudioStream_getBufferSizeInFrames(f.out);
    set(kRate, rate);
    set(kInRate, inRate);
    set(kMismatch, inRate != rate);
    set(kBurst, burst);
    set(kOutBuf, outBuf);
    set(kInBuf, AAudioStream_getBufferSizeInFrames(f.in));
    set(kExclusive, AAudioStream_getSharingMode(f.out) == AAUDIO_SHARING_MODE_EXCLUSIVE &&
                        AAudioStream_getSharingMode(f.in) == AAUDIO_SHARING_MODE_EXCLUSIVE);
    set(kLowLatency,
        AAudioStream_getPerformanceMode(f.out) == AAUDIO_PERFORMANCE_MODE_LOW_LATENCY &&
            AAudioStream_getPerformanceMode(f.in) == AAUDIO_PERFORMANCE_MODE_LOW_LATENCY);
    // оценка: очередь вывода плюс пакет ввода
    gLatencyMs = rate > 0 ? 1000.f * (outBuf + f.inBurst) / rate : 0.f;
    if (!prepareEngine(rate)) return AAUDIO_ERROR_ILLEGAL_ARGUMENT;

    f.drain = true;
    r = AAudioStream_requestStart(f.in);
    if (r == AAUDIO_OK) r = AAudioStream_requestStart(f.out);
    return r;
}

// Ошибка потока (обычно отключение устройства): закрывать из колбэка нельзя, поэтому
// перезапуск — в отдельном потоке; не вышло с прежними устройствами — по умолчанию.
void onError(AAudioStream*, void*, aaudio_result_t err) {
    set(kLastError, err);
    if (gFast.restarting.exchange(true)) return;
    std::thread([] {
        std::lock_guard<std::mutex> lk(gTransportMu);
        if (gFast.wanted) {
            closeFast();
            aaudio_result_t r = openFast();
            if (r != AAUDIO_OK) {
                closeFast();
                gFast.micId = gFast.outId = 0;
                r = openFast();
            }
            gInts[kRestarts].fetch_add(1);
            if (r != AAUDIO_OK) {
                closeFast();
                gFast.wanted = false;
                set(kLastError, r);
                stopped();
            }
        }
        gFast.restarting = false;
    }).detach();
}

}  // namespace

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_ru_rentezo_app_audio_NativeBridge_##name

JNI(jint, nativeParamsSize)(JNIEnv*, jobject) { return rz::kParamsSize; }

JNI(void, nativeSetParams)(JNIEnv* env, jobject, jfloatArray arr) {
    if (!arr || env->GetArrayLength(arr) < rz::kParamsSize) return;
    float a[rz::kParamsSize];
    env->GetFloatArrayRegion(arr, 0, rz::kParamsSize, a);
    std::lock_guard<std::mutex> lk(gParamMu);
    gPending = rz::Params::fromArray(a);
    gDirty.store(true, std::memory_order_release);
}

JNI(void, nativeSetMuted)(JNIEnv*, jobject, jboolean muted) { gMuted = muted == JNI_TRUE; }

JNI(jboolean, nativeStart)(JNIEnv*, jobject, jint micId, jint outId, jint inputPreset) {
    std::lock_guard<std::mutex> lk(gTransportMu);
    if (get(kTransport) == 2) {  // занято надёжным транспортом
        set(kLastError, AAUDIO_ERROR_INVALID_STATE);
        return JNI_FALSE;
    }
    closeFast();  // повторный старт переоткрывает потоки (маршрут мог смениться)
    gFast.micId = micId;
    gFast.outId = outId;
    gFast.preset = inputPreset;
    for (int i : {kCallbacks, kStarved, kXruns, kRestarts, kLastError}) set(i, 0);
    const aaudio_result_t r = openFast();
    if (r != AAUDIO_OK) {
        closeFast();
        gFast.wanted = false;
        set(kLastError, r);
        stopped();
        return JNI_FALSE;
    }
    gFast.wanted = true;
    set(kTransport, 1);
    set(kRunning, 1);
    return JNI_TRUE;
}

JNI(void, nativeStop)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lk(gTransportMu);
    gFast.wanted = false;
    closeFast();
    if (get(kTransport) == 1) stopped();
}

JNI(void, nativeReadState)(JNIEnv* env, jobject, jintArray ints, jfloatArray floats) {
    if (ints) {
        jint v[kInts];
        for (int i = 0; i < kInts; i++) v[i] = get(i);
        env->SetIntArrayRegion(ints, 0, std::min<jsize>(kInts, env->GetArrayLength(ints)), v);
    }
    if (floats) {
        auto dbfs = [](float peak) { return peak > 1e-6f ? 20 * std::log10(peak) : -120.f; };
        jfloat v[kFloats] = {dbfs(gInPeak), dbfs(gOutPeak), gLatencyMs};
        env->SetFloatArrayRegion(floats, 0, std::min<jsize>(kFloats, env->GetArrayLength(floats)), v);
    }
}

// ---- надёжный транспорт: блоки из Java ----

namespace {
std::vector<int16_t> gBlockS;
std::vector<float> gBlockIn, gBlockOut;
}  // namespace

JNI(jboolean, nativeBlockStart)(JNIEnv*, jobject, jint sampleRate) {
    std::lock_guard<std::mutex> lk(gTransportMu);
    if (get(kTransport) == 1 || !prepareEngine(sampleRate)) return JNI_FALSE;
    for (int i : {kBurst, kOutBuf, kInBuf, kExclusive, kLowLatency, kMismatch}) set(i, 0);
    set(kRate, sampleRate);
    set(kInRate, sampleRate);
    gLatencyMs = 0;
    set(kTransport, 2);
    set(kRunning, 1);
    return JNI_TRUE;
}

JNI(jint, nativeBlockProcess)(JNIEnv* env, jobject, jshortArray mic, jshortArray out, jint frames) {
    if (get(kTransport) != 2 || !mic || !out || frames <= 0 || env->GetArrayLength(mic) < frames ||
        env->GetArrayLength(out) < 2 * frames)
        return 0;
    if (int(gBlockS.size()) < 2 * frames) {
        gBlockS.resize(2 * frames);
        gBlockIn.resize(frames);
        gBlockOut.resize(2 * frames);
    }
    env->GetShortArrayRegion(mic, 0, frames, gBlockS.data());
    for (int i = 0; i < frames; i++) gBlockIn[i] = gBlockS[i] / 32768.f;
    processLive(gBlockIn.data(), gBlockOut.data(), frames);
    for (int i = 0; i < 2 * frames; i++)
        gBlockS[i] = int16_t(std::lrint(std::clamp(gBlockOut[i], -1.f, 32767 / 32768.f) * 32768));
    env->SetShortArrayRegion(out, 0, 2 * frames, gBlockS.data());
    gInts[kCallbacks].fetch_add(1, std::memory_order_relaxed);
    set(kBurst, frames);
    // оценка: блок записи плюс блок вывода (без запаса, который набирает Java)
    gLatencyMs = 2000.f * frames / gEngine.rate();
    return frames;
}

JNI(void, nativeBlockStop)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lk(gTransportMu);
    if (get(kTransport) == 2) stopped();
}

JNI(jfloatArray, nativeSelfTest)(JNIEnv* env, jobject, jfloatArray params, jfloat sampleRate) {
    if (!params || env->GetArrayLength(params) < rz::kParamsSize) return nullptr;
    float a[rz::kParamsSize], res[rz::kSelfTestSize];
    env->GetFloatArrayRegion(params, 0, rz::kParamsSize, a);
    if (!rz::selfTest(a, int(std::lround(sampleRate)), res)) return nullptr;
    jfloatArray r = env->NewFloatArray(rz::kSelfTestSize);
    if (r) env->SetFloatArrayRegion(r, 0, rz::kSelfTestSize, res);
    return r;
}
