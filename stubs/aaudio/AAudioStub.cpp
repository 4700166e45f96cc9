// Stand-in for the device's AAudio, used only on this host (no Android audio here). An output
// stream with a data callback runs it on a timer thread, one burst (4 ms) per tick; an input
// stream "records" silence: AAudioStream_read returns as many zero frames as real time has
// produced since start, never blocking. Not part of the Android build, which links -laaudio.
#include "aaudio/AAudio.h"

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cstring>
#include <thread>
#include <vector>

using Clock = std::chrono::steady_clock;

struct AAudioStreamBuilderStruct {
    int32_t deviceId = 0, rate = 0, channels = 0;
    aaudio_direction_t direction = AAUDIO_DIRECTION_OUTPUT;
    aaudio_format_t format = 0;
    aaudio_sharing_mode_t sharing = AAUDIO_SHARING_MODE_SHARED;
    aaudio_performance_mode_t perf = AAUDIO_PERFORMANCE_MODE_NONE;
    AAudioStream_dataCallback data = nullptr;
    AAudioStream_errorCallback error = nullptr;
    void* dataUser = nullptr;
};

struct AAudioStreamStruct {
    AAudioStreamBuilderStruct cfg;  // фактические значения после открытия
    int32_t burst = 0, bufferSize = 0;
    std::atomic<bool> running{false};
    std::thread timer;
    Clock::time_point started;
    std::atomic<int64_t> written{0}, read{0};

    int64_t producedFrames() const {  // сколько кадров «записал» микрофон с начала
        if (!running) return read;
        auto us = std::chrono::duration_cast<std::chrono::microseconds>(Clock::now() - started);
        return int64_t(us.count()) * cfg.rate / 1000000;
    }
};

extern "C" {

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder** b) {
    *b = new AAudioStreamBuilderStruct();
    return AAUDIO_OK;
}
void AAudioStreamBuilder_setDeviceId(AAudioStreamBuilder* b, int32_t id) { b->deviceId = id; }
void AAudioStreamBuilder_setDirection(AAudioStreamBuilder* b, aaudio_direction_t d) { b->direction = d; }
void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder* b, int32_t r) { b->rate = r; }
void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder* b, int32_t c) { b->channels = c; }
void AAudioStreamBuilder_setFormat(AAudioStreamBuilder* b, aaudio_format_t f) { b->format = f; }
void AAudioStreamBuilder_setSharingMode(AAudioStreamBuilder* b, aaudio_sharing_mode_t m) { b->sharing = m; }
void AAudioStreamBuilder_setPerformanceMode(AAudioStreamBuilder* b, aaudio_performance_mode_t m) { b->perf = m; }
void AAudioStreamBuilder_setInputPreset(AAudioStreamBuilder*, aaudio_input_preset_t) {}
void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder* b, AAudioStream_dataCallback cb, void* user) {
    b->data = cb;
    b->dataUser = user;
}
void AAudioStreamBuilder_setErrorCallback(AAudioStreamBuilder* b, AAudioStream_errorCallback cb, void*) {
    b->error = cb;
}

aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder* b, AAudioStream** out) {
    AAudioStreamBuilderStruct c = *b;
    if (c.rate == 0) c.rate = 48000;
    if (c.channels == 0) c.channels = c.direction == AAUDIO_DIRECTION_OUTPUT ? 2 : 1;
    if (c.format == 0) c.format = AAUDIO_FORMAT_PCM_FLOAT;
    if (c.rate < 8000 || c.channels < 1 || c.channels > 8 ||
        (c.format != AAUDIO_FORMAT_PCM_FLOAT && c.format != AAUDIO_FORMAT_PCM_I16))
        return AAUDIO_ERROR_ILLEGAL_ARGUMENT;
    auto* s = new AAudioStreamStruct();
    s->cfg = c;
    s->burst = c.rate / 250;
    s->bufferSize = 2 * s->burst;
    *out = s;
    return AAUDIO_OK;
}
aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder* b) {
    delete b;
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_requestStart(AAudioStream* s) {
    if (s->running.exchange(true)) return AAUDIO_OK;
    s->started = Clock::now();
    s->read = 0;
    if (s->cfg.direction != AAUDIO_DIRECTION_OUTPUT || !s->cfg.data) return AAUDIO_OK;
    s->timer = std::thread([s] {
        const int bytes = s->cfg.format == AAUDIO_FORMAT_PCM_FLOAT ? 4 : 2;
        std::vector<char> buf(size_t(s->burst) * s->cfg.channels * bytes);
        const auto period = std::chrono::microseconds(int64_t(s->burst) * 1000000 / s->cfg.rate);
        auto next = Clock::now();
        while (s->running) {
            next += period;
            std::this_thread::sleep_until(next);
            if (!s->running) break;
            if (s->cfg.data(s, s->cfg.dataUser, buf.data(), s->burst) != AAUDIO_CALLBACK_RESULT_CONTINUE)
                break;
            s->written += s->burst;
        }
    });
    return AAUDIO_OK;
}
aaudio_result_t AAudioStream_requestStop(AAudioStream* s) {
    s->running = false;
    if (s->timer.joinable() && s->timer.get_id() != std::this_thread::get_id()) s->timer.join();
    return AAUDIO_OK;
}
aaudio_result_t AAudioStream_close(AAudioStream* s) {
    AAudioStream_requestStop(s);
    delete s;
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_read(AAudioStream* s, void* buffer, int32_t numFrames, int64_t) {
    if (s->cfg.direction != AAUDIO_DIRECTION_INPUT) return AAUDIO_ERROR_ILLEGAL_ARGUMENT;
    if (!s->running) return AAUDIO_ERROR_INVALID_STATE;
    const int64_t avail = s->producedFrames() - s->read;
    const int32_t n = int32_t(std::max<int64_t>(0, std::min<int64_t>(numFrames, avail)));
    const int bytes = s->cfg.format == AAUDIO_FORMAT_PCM_FLOAT ? 4 : 2;
    std::memset(buffer, 0, size_t(n) * s->cfg.channels * bytes);  // тишина
    s->read += n;
    return n;
}

aaudio_result_t AAudioStream_setBufferSizeInFrames(AAudioStream* s, int32_t n) {
    s->bufferSize = std::clamp(n, s->burst, 8 * s->burst);
    return s->bufferSize;
}
int32_t AAudioStream_getBufferSizeInFrames(AAudioStream* s) { return s->bufferSize; }
int32_t AAudioStream_getFramesPerBurst(AAudioStream* s) { return s->burst; }
int32_t AAudioStream_getSampleRate(AAudioStream* s) { return s->cfg.rate; }
int32_t AAudioStream_getChannelCount(AAudioStream* s) { return s->cfg.channels; }
aaudio_format_t AAudioStream_getFormat(AAudioStream* s) { return s->cfg.format; }
aaudio_sharing_mode_t AAudioStream_getSharingMode(AAudioStream* s) { return s->cfg.sharing; }
aaudio_performance_mode_t AAudioStream_getPerformanceMode(AAudioStream* s) { return s->cfg.perf; }
int32_t AAudioStream_getXRunCount(AAudioStream*) { return 0; }
int64_t AAudioStream_getFramesWritten(AAudioStream* s) {
    return s->cfg.direction == AAUDIO_DIRECTION_INPUT ? s->producedFrames() : int64_t(s->written);
}
int64_t AAudioStream_getFramesRead(AAudioStream* s) {
    return s->cfg.direction == AAUDIO_DIRECTION_INPUT ? int64_t(s->read) : int64_t(s->written);
}

}  // extern "C"
