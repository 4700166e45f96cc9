// Ядро обработки «Слух+»: 7 полос, компрессия по закону GainLaw, шумоподавление, лимитер.
// Один и тот же Engine работает в обоих транспортах и в самопроверке.
#pragma once

namespace rz {

constexpr int kBands = 7;
constexpr int kParamsSize = 15 + kBands * 6 * 2;  // 99, как Params.FLOATS в Kotlin
constexpr double kCentersHz[kBands] = {250, 500, 1000, 2000, 4000, 6000, 8000};

// Одна полоса одного уха, порядок полей как в Params.writeBands.
struct BandLaw {
    float gainLowDb = 0, tkSpl = 45, cr1 = 1, cr2 = 1, maxGainDb = 40, boltSpl = 100;
};

struct Params {
    float masterGainDb = 0, balanceDb = 0;
    bool muted = false;  // индекс 2: и «выключено», и пауза приложения
    float inputCalDb = 120, outputCalDb = 105, mpoSpl = 95;
    float highpassHz = 100, attackMs = 8, releaseFastMs = 80, releaseSlowMs = 1500;
    float tk2Spl = 65, expanderThresholdSpl = 32, expanderRatio = 2, kneeDb = 8;
    float noiseReductionDb = 0;
    BandLaw band[2][kBands];  // [0] — левое ухо, [1] — правое

    static Params fromArray(const float* a);  // раскладка Params.toFloatArray
};

// Тот же закон, что GainLaw.gainDb: усиление (дБ) для входного уровня полосы (дБ SPL).
float lawGainDb(const BandLaw& b, const Params& p, float levelSpl);

struct Biquad {
    double b0 = 1, b1 = 0, b2 = 0, a1 = 0, a2 = 0, z1 = 0, z2 = 0;
    enum Kind { LP, HP, AP };
    void design(Kind k, double f0, double q, double fs);  // RBJ, билинейное с предыскажением
    double mag(double f, double fs) const;
    double run(double x) {
        double y = b0 * x + z1;
        z1 = b1 * x - a1 * y + z2;
        z2 = b2 * x - a2 * y;
        return y;
    }
};

// Уровни: дБFS по синусу (синус с амплитудой A — 20·lg A дБFS, полная шкала — 0 дБFS);
// вход дБ SPL = дБFS + inputCalDb, выход дБFS = дБ SPL − outputCalDb.
class Engine {
public:
    bool prepare(int sampleRate);  // сброс состояния и расчёт банка; false — частота не годится
    void setParams(const Params& p);
    // in — моно, out — стерео вперемешку (L, R), frames кадров.
    void process(const float* in, float* out, int frames, bool mute);
    int rate() const { return fs_; }
    double centerHz(int b) const { return fc_[b]; }  // центр полосы с учётом Найквиста
    float inPeak = 0, outPeak = 0;                   // спадающие пики, линейные

private:
    static constexpr int kCtl = 16;  // шаг пересчёта усилений, отсчётов
    void updateGains();

    int fs_ = 0;
    Params p_;
    double fc_[kBands] = {};
    double minv_[kBands][kBands] = {};  // обратная матрица утечки полос на центрах
    double calib_[kBands] = {};         // 1/|H_b(f_b)|² — поправка детектора
    Biquad hp_;
    bool hpOn_ = false;
    float hpHz_ = -1;  // частота, на которую рассчитан hp_
    Biquad lp_[kBands - 1][4], hpx_[kBands - 1][4];  // кроссоверы LR8
    Biquad ap_[2][kBands - 1][2];  // всепропускающие кроссоверов (на ухо); [e][0] не используется
    double preC_[kBands] = {};                       // предсглаживание мощности
    double s1_[kBands] = {}, s2_[kBands] = {}, ef_[kBands] = {}, es_[kBands] = {};
    double att_ = 0, relF_ = 0, relS_ = 0, limRel_ = 0, peakFall_ = 0;
    // шумоподавление
    double acc_[kBands] = {}, nrFast_[kBands] = {}, nrSlow_[kBands] = {},
            floorDb_[kBands] = {}, nrAtt_[kBands] = {};
    int ticks_ = 0;  // такты пересчёта с prepare (считаются только до прогрева)
    // веса полос на выходе (плавно меняются за kCtl отсчётов)
    double w_[2][kBands] = {}, dw_[2][kBands] = {};
    double limEnv_[2] = {}, ceil_ = 1;
    int ctl_ = 0;
};

}  // namespace rz
