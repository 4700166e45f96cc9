#include "engine.h"

#include <algorithm>
#include <cmath>
#include <complex>

namespace rz {

namespace {
constexpr double kPi = 3.14159265358979323846;
constexpr double kQ1 = 0.54119610, kQ2 = 1.30656296;  // звенья Баттерворта 4-го порядка
// Шумоподавление: «пол шума» — минимум быстро сглаженного уровня полосы (kNrFastTau); он
// сразу падает за уровнем и ползёт вверх не быстрее kFloorRise дБ/с. ОСШ — медленно
// сглаженный уровень (kNrSlowTau) над полом: ниже kSnrLo — полное подавление, выше kSnrHi —
// никакого. У стационарного шума медленный уровень лишь на несколько дБ над провалами
// быстрого, у слоговой речи — на десятки.
constexpr double kNrFastTau = 0.01, kNrSlowTau = 0.04, kFloorRise = 5, kSnrLo = 9, kSnrHi = 15;
constexpr double kNrUpTau = 0.15, kNrDownTau = 0.03, kNrWarmup = 0.15;
constexpr double kLimRelease = 0.05, kPeakFallDbPerS = 20;
constexpr double kAntiDenormal = 1e-18;

double coef(double tauS, double fs) { return 1.0 - std::exp(-1.0 / (tauS * fs)); }
double fin(float v, double d) { return std::isfinite(v) ? v : d; }
}  // namespace

Params Params::fromArray(const float* a) {
    Params p;
    p.masterGainDb = a[0];
    p.balanceDb = a[1];
    p.muted = a[2] >= 0.5f;
    p.inputCalDb = a[3];
    p.outputCalDb = a[4];
    p.mpoSpl = a[5];
    p.highpassHz = a[6];
    p.attackMs = a[7];
    p.releaseFastMs = a[8];
    p.releaseSlowMs = a[9];
    p.tk2Spl = a[10];
    p.expanderThresholdSpl = a[11];
    p.expanderRatio = a[12];
    p.kneeDb = a[13];
    p.noiseReductionDb = a[14];
    for (int e = 0; e < 2; e++)
        for (int b = 0; b < kBands; b++) {
            const float* s = a + 15 + (e * kBands + b) * 6;
            p.band[e][b] = BandLaw{s[0], s[1], s[2], s[3], s[4], s[5]};
        }
    return p;
}

float lawGainDb(const BandLaw& band, const Params& p, float levelSpl) {
    const float tk = band.tkSpl;
    const float tk2 = p.tk2Spl > tk ? p.tk2Spl : tk + 1.f;
    const float kneeHalf =
        std::min(p.kneeDb * 0.5f, std::max((tk - p.expanderThresholdSpl) * 0.5f, 0.f));
    const float k1 = 1.f - 1.f / band.cr1;
    const float k2 = 1.f - 1.f / band.cr2;
    float raw;
    if (levelSpl < p.expanderThresholdSpl)
        raw = band.gainLowDb - (p.expanderRatio - 1.f) * (p.expanderThresholdSpl - levelSpl);
    else if (levelSpl < tk - kneeHalf)
        raw = band.gainLowDb;
    else if (levelSpl < tk + kneeHalf && kneeHalf > 0.f) {
        const float x = levelSpl - tk + kneeHalf;
        raw = band.gainLowDb - k1 * x * x / (4.f * kneeHalf);
    } else if (levelSpl >= tk2)
        raw = band.gainLowDb - k1 * (tk2 - tk) - k2 * (levelSpl - tk2);
    else
        raw = band.gainLowDb - k1 * (levelSpl - tk);
    float gain = raw > band.maxGainDb ? band.maxGainDb : raw;
    const float outputSpl = levelSpl + gain;
    if (outputSpl > band.boltSpl) gain -= outputSpl - band.boltSpl;
    return gain;
}

void Biquad::design(Kind k, double f0, double q, double fs) {
    const double w0 = 2 * kPi * f0 / fs, cs = std::cos(w0), al = std::sin(w0) / (2 * q);
    const double a0 = 1 + al;
    if (k == LP) b0 = b2 = (1 - cs) / 2 / a0, b1 = (1 - cs) / a0;
    if (k == HP) b0 = b2 = (1 + cs) / 2 / a0, b1 = -(1 + cs) / a0;
    if (k == AP) b0 = (1 - al) / a0, b1 = -2 * cs / a0, b2 = 1;
    a1 = -2 * cs / a0;
    a2 = (1 - al) / a0;
}

double Biquad::mag(double f, double fs) const {
    const std::complex<double> z1 = std::polar(1.0, -2 * kPi * f / fs), z2 = z1 * z1;
    return std::abs((b0 + b1 * z1 + b2 * z2) / (1.0 + a1 * z1 + a2 * z2));
}

bool Engine::prepare(int sampleRate) {
    if (sampleRate < 16000 || sampleRate > 384000) return false;
    const double fs = fs_ = sampleRate;
    for (int b = 0; b < kBands; b++) fc_[b] = std::min(kCentersHz[b], 0.45 * fs);

    // Банк: каскад кроссоверов Линквица—Райли 8-го порядка. Полоса k = LP_k(HP_{k-1}…HP_0 x),
    // последняя — HP_5…HP_0 x. НЧ и ВЧ каждого кроссовера синфазны, их сумма — всепропускающий
    // фильтр, поэтому при равных весах полосы (с фазовой компенсацией) складываются ровно.
    for (int j = 0; j < kBands - 1; j++) {
        const double x = std::sqrt(fc_[j] * fc_[j + 1]);
        for (int s = 0; s < 4; s++) {
            lp_[j][s] = Biquad(), hpx_[j][s] = Biquad();
            lp_[j][s].design(Biquad::LP, x, s % 2 ? kQ2 : kQ1, fs);
            hpx_[j][s].design(Biquad::HP, x, s % 2 ? kQ2 : kQ1, fs);
        }
        for (int e = 0; e < 2; e++)
            for (int s = 0; s < 2; s++) {
                ap_[e][j][s] = Biquad();
                ap_[e][j][s].design(Biquad::AP, x, s ? kQ2 : kQ1, fs);
            }
    }
    // M[b][k] = |H_k(f_b)|: сколько полоса k пропускает на центре полосы b. Все полосы
    // синфазны, так что выход на f_b = Σ_k M[b][k]·w_k. Веса w = M⁻¹·G дают на каждом
    // центре ровно усиление своей полосы G_b, как бы ни отличались соседи.
    double m[kBands][2 * kBands];
    for (int b = 0; b < kBands; b++)
        for (int k = 0; k < kBands; k++) {
            double v = 1;
            for (int j = 0; j < k; j++)
                for (int s = 0; s < 4; s++) v *= hpx_[j][s].mag(fc_[b], fs);
            if (k < kBands - 1)
                for (int s = 0; s < 4; s++) v *= lp_[k][s].mag(fc_[b], fs);
            m[b][k] = v;
            m[b][kBands + k] = b == k;
        }
    for (int b = 0; b < kBands; b++) calib_[b] = 1.0 / (m[b][b] * m[b][b]);
    for (int c = 0; c < kBands; c++) {  // Гаусс—Жордан с выбором главного элемента
        int piv = c;
        for (int r = c + 1; r < kBands; r++)
            if (std::fabs(m[r][c]) > std::fabs(m[piv][c])) piv = r;
        for (int k = 0; k < 2 * kBands; k++) std::swap(m[c][k], m[piv][k]);
        const double d = m[c][c];
        for (int k = 0; k < 2 * kBands; k++) m[c][k] /= d;
        for (int r = 0; r < kBands; r++)
            if (r != c) {
                const double f = m[r][c];
                for (int k = 0; k < 2 * kBands; k++) m[r][k] -= f * m[c][k];
            }
    }
    for (int k = 0; k < kBands; k++)
        for (int b = 0; b < kBands; b++) minv_[k][b] = m[k][kBands + b];

    for (int b = 0; b < kBands; b++) {
        // ~период центра (не короче 1 мс: у центров близ Найквиста пульсации x² отражаются вниз)
        preC_[b] = coef(std::max(1.0 / fc_[b], 1e-3), fs);
        s1_[b] = s2_[b] = ef_[b] = es_[b] = 1e-12;
        acc_[b] = nrFast_[b] = nrSlow_[b] = floorDb_[b] = nrAtt_[b] = 0;
        for (int e = 0; e < 2; e++) w_[e][b] = dw_[e][b] = 0;
    }
    limRel_ = std::exp(-1.0 / (kLimRelease * fs));
    peakFall_ = std::pow(10.0, -kPeakFallDbPerS / 20 / fs);
    limEnv_[0] = limEnv_[1] = 0;
    inPeak = outPeak = 0;
    ticks_ = ctl_ = 0;
    hp_ = Biquad();
    hpHz_ = -1;
    setParams(p_);  // коэффициенты, зависящие от частоты
    return true;
}

void Engine::setParams(const Params& in) {
    p_ = in;
    p_.attackMs = std::max(0.1, fin(in.attackMs, 8));
    p_.releaseFastMs = std::max(0.1, fin(in.releaseFastMs, 80));
    p_.releaseSlowMs = std::max(0.1, fin(in.releaseSlowMs, 1500));
    p_.highpassHz = fin(in.highpassHz, 0);
    if (fs_ == 0) return;
    const double fs = fs_;
    att_ = coef(p_.attackMs * 1e-3, fs);
    relF_ = coef(p_.releaseFastMs * 1e-3, fs);
    relS_ = coef(p_.releaseSlowMs * 1e-3, fs);
    ceil_ = std::min(1.0, std::pow(10.0, (fin(p_.mpoSpl, 95) - fin(p_.outputCalDb, 105)) / 20));
    hpOn_ = p_.highpassHz >= 10 && p_.highpassHz < 0.45 * fs;
    if (hpOn_ && p_.highpassHz != hpHz_) {
        hp_.design(Biquad::HP, p_.highpassHz, 0.70710678, fs);
        hpHz_ = p_.highpassHz;
    }
}

void Engine::updateGains() {
    const double dt = double(kCtl) / fs_;
    const double depth = std::max(0.0, fin(p_.noiseReductionDb, 0));
    const double cFast = 1 - std::exp(-dt / kNrFastTau), cSlow = 1 - std::exp(-dt / kNrSlowTau);
    const double cUp = 1 - std::exp(-dt / kNrUpTau), cDown = 1 - std::exp(-dt / kNrDownTau);
    const bool first = ticks_ == 0, warm = ticks_ * dt > kNrWarmup;
    if (!warm) ticks_++;
    double lvl[kBands];
    for (int b = 0; b < kBands; b++) {
        // Шумоподавление: стационарный шум держится у своего минимума, речь — далеко над ним.
        nrFast_[b] += cFast * (acc_[b] / kCtl - nrFast_[b]);
        nrSlow_[b] += cSlow * (acc_[b] / kCtl - nrSlow_[b]);
        acc_[b] = 0;
        const double lf = 10 * std::log10(nrFast_[b] + 1e-30);
        floorDb_[b] = warm ? std::min(lf, floorDb_[b] + kFloorRise * dt) : lf;
        const double snr = 10 * std::log10(nrSlow_[b] + 1e-30) - floorDb_[b];
        const double x = std::clamp((kSnrHi - snr) / (kSnrHi - kSnrLo), 0.0, 1.0);
        const double tgt = depth * x;
        nrAtt_[b] += (tgt > nrAtt_[b] ? cUp : cDown) * (tgt - nrAtt_[b]);
        // Уровень полосы: большее из быстрого и медленного детекторов, поправленное так,
        // чтобы тон на центре полосы читался своим уровнем.
        const double pw = std::max(ef_[b], es_[b]) * calib_[b];
        lvl[b] = 10 * std::log10(2 * pw + 1e-30) + p_.inputCalDb;
    }
    for (int e = 0; e < 2; e++) {
        // Баланс: +дБ — правое громче на половину, левое тише на половину.
        const double side = (e == 0 ? -0.5 : 0.5) * fin(p_.balanceDb, 0);
        const double scale = p_.inputCalDb - p_.outputCalDb + fin(p_.masterGainDb, 0) + side;
        double g[kBands];
        for (int b = 0; b < kBands; b++) {
            double db = lawGainDb(p_.band[e][b], p_, float(lvl[b])) - nrAtt_[b] + scale;
            db = std::isfinite(db) ? std::clamp(db, -100.0, 80.0) : -100.0;
            g[b] = std::pow(10.0, db / 20);
        }
        for (int k = 0; k < kBands; k++) {
            double t = 0;
            for (int b = 0; b < kBands; b++) t += minv_[k][b] * g[b];
            if (first) w_[e][k] = t, dw_[e][k] = 0;  // с первого отсчёта — без нарастания
            else dw_[e][k] = (t - w_[e][k]) / kCtl;
        }
    }
}

void Engine::process(const float* in, float* out, int frames, bool mute) {
    mute = mute || p_.muted;
    for (int i = 0; i < frames; i++) {
        if (ctl_ == 0) updateGains();
        const double raw = in[i];
        inPeak = std::max(std::fabs(raw), inPeak * peakFall_);
        // крошечный меандр не даёт состояниям фильтров уйти в денормали на тишине
        double x = raw + (ctl_ < kCtl / 2 ? kAntiDenormal : -kAntiDenormal);
        if (hpOn_) x = hp_.run(x);

        double band[kBands], r = x;
        for (int j = 0; j < kBands - 1; j++) {
            double lo = r, hi = r;
            for (int s = 0; s < 4; s++) lo = lp_[j][s].run(lo), hi = hpx_[j][s].run(hi);
            band[j] = lo;
            r = hi;
        }
        band[kBands - 1] = r;

        for (int b = 0; b < kBands; b++) {  // детекторы уровня (мощность)
            const double pw = band[b] * band[b];
            acc_[b] += pw;
            s1_[b] += preC_[b] * (pw - s1_[b]);
            s2_[b] += preC_[b] * (s1_[b] - s2_[b]);
            const double v = s2_[b];
            ef_[b] += (v > ef_[b] ? att_ : relF_) * (v - ef_[b]);
            // медленный детектор поднимается за время быстрого отпускания: короткий щелчок
            // отпускает быстро, долгий громкий звук — медленно
            es_[b] += (v > es_[b] ? relF_ : relS_) * (v - es_[b]);
        }

        double y2[2];
        for (int e = 0; e < 2; e++) {
            double* w = w_[e];
            for (int k = 0; k < kBands; k++) w[k] += dw_[e][k];
            // Σ w_k·полоса_k; полосы ниже получают фазу кроссоверов выше через всепропускающие
            double y = w[0] * band[0];
            for (int k = 1; k < kBands - 1; k++)
                y = ap_[e][k][1].run(ap_[e][k][0].run(y)) + w[k] * band[k];
            y += w[kBands - 1] * band[kBands - 1];
            // лимитер: мгновенная атака по пику, плавное отпускание; пик синуса на mpoSpl — потолок
            limEnv_[e] = std::max(std::fabs(y), limEnv_[e] * limRel_);
            if (limEnv_[e] > ceil_) y *= ceil_ / limEnv_[e];
            y2[e] = mute ? 0 : y;
            out[2 * i + e] = float(y2[e]);
        }
        outPeak = std::max(std::max(std::fabs(y2[0]), std::fabs(y2[1])), outPeak * peakFall_);
        if (++ctl_ == kCtl) ctl_ = 0;
    }
}

}  // namespace rz
