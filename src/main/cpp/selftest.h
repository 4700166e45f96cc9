#pragma once
#include "engine.h"

namespace rz {

constexpr int kSelfTestSize = 25;

// params — 99 float в раскладке Params.toFloatArray. Результат:
// [0..20] измеренное усиление полосы b при 40/65/95 дБ SPL (индекс b*3+j), левый канал;
// [21] отклонение суммы полос от ровной, дБ; [22] превышение лимитером mpoSpl, дБ;
// [23] ослабление стационарного шума, дБ; [24] ослабление «речи», дБ.
bool selfTest(const float* params, int sampleRate, float res[kSelfTestSize]);

}  // namespace rz
