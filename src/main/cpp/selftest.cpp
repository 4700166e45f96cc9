// Офлайн-самопроверка: тот же Engine, сгенерированные сигналы, всё измеряется на выходе.
#include "selftest.h"

#include <algorithm>
#include <cmath>
#include <cstdint>
#include <functional>

namespace rz {

namespace {
constexpr double kPi = 3.14159265358979323846;

struct Meter {
    double in2 = 0, out2 = 0, maxAbs = 0;  // энергии за окно измерения (выход — левый), пик выхода
};

// Прогоняет total отсчётов gen(n) через движок с чистого старта; окно измерения — с from.
Meter run(Engine& e, const Params& p, int fs, int total, int from,
          const std::function<double(int)>& gen) {
    e.setParams(p);
    e.prepare(fs);
    constexpr int kBlock = 256;
    float in[kBlock], out[2 * kBlock];
    Meter m;
    for (int i = 0; i < total; i += kBlock) {
        const int n = std::min(kBlock, total - i);
        for (int j = 0; j < n; j++) in[j] = float(gen(i + j));
        e.process(in, out, n, false);
        for (int j = 0; j < n; j++) {
            m.maxAbs = std::max({m.maxAbs, double(std::fabs(out[2 * j])), double(std::fabs(out[2 * j + 1]))});
            if (i + j < from) continue;
            m.in2 += double(in[j]) * in[j];
            m.out2 += double(out[2 * j]) * out[2 * j];
        }
    }
    return m;
}

// Равномерный белый шум с заданным СКЗ; одинаковая последовательность на любой платформе.
struct Noise {
    uint32_t s = 12345;
    double next(double rms) {
        s = s * 1664525u + 1013904223u;
        return (s / 4294967296.0 * 2 - 1) * std::sqrt(3.0) * rms;
    }
};

double db(double ratio) { return 10 * std::log10(std::max(ratio, 1e-30)); }
float round2(double v) { return float(std::round(v * 100) / 100); }
}  // namespace

bool selfTest(const float* raw, int fs, float res[kSelfTestSize]) {
    Engine e;
    if (!e.prepare(fs)) return false;
    Params base = Params::fromArray(raw);
    base.masterGainDb = base.balanceDb = 0;
    base.muted = false;
    const double inCal = base.inputCalDb, outCal = base.outputCalDb;
    auto amp = [&](double spl) { return std::pow(10.0, (spl - inCal) / 20); };  // пик синуса
    // усиление в акустике: (выход дБFS + outCal) − (вход дБFS + inCal)
    auto gainDb = [&](const Meter& m) { return db(m.out2 / m.in2) + outCal - inCal; };

    // [0..20] усиление полос на центрах при 40/65/95 дБ SPL, левый канал. Шумоподавление,
    // ФВЧ и лимитер выключены: меряем закон полосы, а не их.
    Params pg = base;
    pg.noiseReductionDb = 0;
    pg.highpassHz = 0;
    pg.mpoSpl = float(outCal + 200);
    const double levels[3] = {40, 65, 95};
    const int settle = int(fs * (0.4 + 6e-3 * std::max(1.f, pg.attackMs)));
    for (int b = 0; b < kBands; b++)
        for (int j = 0; j < 3; j++) {
            const double f = e.centerHz(b), a = amp(levels[j]);
            const int len = int(std::ceil(0.25 * f) * fs / f);  // целое число периодов
            Meter m = run(e, pg, fs, settle + len, settle,
                          [&](int n) { return a * std::sin(2 * kPi * f * n / fs); });
            res[b * 3 + j] = round2(gainDb(m));
        }

    // [21] ровность суммы полос: все полосы обоих ушей одинаковы и линейны (+10 дБ),
    // тон 65 дБ SPL по сетке частот; отклонение от +10 дБ.
    Params pc = pg;
    pc.expanderRatio = 1;
    for (auto& ear : pc.band)
        for (auto& bl : ear) bl = BandLaw{10, 50, 1, 1, 40, 200};
    double dev = 0;
    const double fLo = 100, fHi = std::min(12000.0, 0.45 * fs);
    for (int i = 0; i < 40; i++) {
        const double f = fLo * std::pow(fHi / fLo, i / 39.0), a = amp(65);
        const int len = int(std::ceil(std::max(0.1 * f, 10.0)) * fs / f);
        Meter m = run(e, pc, fs, fs / 10 + len, fs / 10,
                      [&](int n) { return a * std::sin(2 * kPi * f * n / fs); });
        dev = std::max(dev, std::fabs(gainDb(m) - 10));
    }
    res[21] = round2(dev);

    // [22] лимитер: +20 дБ общей громкости, Bolt полос снят, громкий тон с резким
    // началом и затем громкий шум; превышение пика над пиком синуса уровня mpoSpl.
    Params pl = base;
    pl.noiseReductionDb = 0;
    pl.masterGainDb = 20;
    for (auto& ear : pl.band)
        for (auto& bl : ear) bl.boltSpl = 200;
    const double ceilAmp = std::pow(10.0, (base.mpoSpl - outCal) / 20), loud = amp(100);
    Noise nz;
    Meter lt = run(e, pl, fs, fs / 2, 0, [&](int n) { return loud * std::cos(2 * kPi * 1000.0 * n / fs); });
    Meter ln = run(e, pl, fs, fs / 2, 0, [&](int) { return nz.next(loud / std::sqrt(2.0)); });
    res[22] = round2(std::max(0.0, 20 * std::log10(std::max(lt.maxAbs, ln.maxAbs) / ceilAmp)));

    // [23] шумоподавление на стационарном белом шуме 65 дБ SPL, [24] — на «речи»: гармоники
    // 150 Гц со слоговой модуляцией 4 Гц (провалы на 30 дБ). Сравниваем выход с ним и без;
    // лимитер выключен, чтобы при большом усилении он не уравнял оба прогона.
    Params on = base, off = base;
    on.mpoSpl = off.mpoSpl = pg.mpoSpl;
    on.noiseReductionDb = base.noiseReductionDb > 0 ? base.noiseReductionDb : 10;
    off.noiseReductionDb = 0;
    const int total = fs * 6;
    auto noiseRun = [&](const Params& p) {
        Noise n;
        const double rms = amp(65) / std::sqrt(2.0);
        return run(e, p, fs, total, total - 2 * fs, [&](int) { return n.next(rms); });
    };
    res[23] = round2(db(noiseRun(off).out2 / noiseRun(on).out2));

    auto speechRun = [&](const Params& p) {
        const double a = amp(70) / 2;
        return run(e, p, fs, total, total - 3 * fs, [&](int n) {
            const double t = double(n) / fs, env = std::sin(kPi * 4 * t);
            double v = 0;
            for (int k = 1; k * 150 <= 4000; k++) v += std::sin(2 * kPi * 150 * k * t + k * k) / k;
            return a * (0.03 + 0.97 * env * env) * v;
        });
    };
    res[24] = round2(db(speechRun(off).out2 / speechRun(on).out2));
    return true;
}

}  // namespace rz
