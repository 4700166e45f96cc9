/*
 * Persists user settings in a private SharedPreferences file and turns them into engine
 * parameters. Prefs.init must run before any property is used, because every accessor reads the
 * lateinit prefs field. Numeric values are clamped to the limits at the bottom both when written
 * and when read. buildParams combines these settings with the stored hearing profile to produce
 * Params.
 */
package ru.rentezo.app

import android.content.Context
import android.content.SharedPreferences
import ru.rentezo.app.data.ProfileStore
import ru.rentezo.app.fitting.Params
import ru.rentezo.app.fitting.Prescription
import ru.rentezo.app.fitting.Preset
import ru.rentezo.app.fitting.Presets
import ru.rentezo.app.fitting.Tone

/**
 * Настройки приложения.
 */
object Prefs {
    /**
     * Both fields stay unset until init; touching any property earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var appContext: Context

    /**
     * The application context is kept rather than the caller's, so no Activity outlives its
     * lifecycle here.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    /** Общая громкость, дБ (±20). */
    var gainDb: Float
        get() = prefs.getFloat(KEY_GAIN, 0f).coerceIn(GAIN_MIN, GAIN_MAX)
        set(v) { prefs.edit().putFloat(KEY_GAIN, v.coerceIn(GAIN_MIN, GAIN_MAX)).apply() }

    /** Баланс, дБ (±12). */
    var balanceDb: Float
        get() = prefs.getFloat(KEY_BALANCE, 0f).coerceIn(-BALANCE_MAX, BALANCE_MAX)
        set(v) { prefs.edit().putFloat(KEY_BALANCE, v.coerceIn(-BALANCE_MAX, BALANCE_MAX)).apply() }

    /** Версия принятого пользователем согласия. */
    var consentVersion: Int
        get() = prefs.getInt(KEY_CONSENT, 0)
        set(v) { prefs.edit().putInt(KEY_CONSENT, v).apply() }

    /** Пользователь подтвердил работу через Bluetooth. */
    var bluetoothConfirmed: Boolean
        get() = prefs.getBoolean(KEY_BT_OK, false)
        set(v) { prefs.edit().putBoolean(KEY_BT_OK, v).apply() }

    /** Надёжный транспорт вкл/выкл. */
    var reliableTransport: Boolean
        get() = prefs.getBoolean(KEY_RELIABLE, false)
        set(v) { prefs.edit().putBoolean(KEY_RELIABLE, v).apply() }

    /** Предложение включить надёжный транспорт уже было показано. */
    var reliableOffered: Boolean
        get() = prefs.getBoolean(KEY_RELIABLE_OFFERED, false)
        set(v) { prefs.edit().putBoolean(KEY_RELIABLE_OFFERED, v).apply() }

    /** Шумоподавление вкл/выкл. */
    var noiseReduction: Boolean
        get() = prefs.getBoolean(KEY_NOISE, true)
        set(v) { prefs.edit().putBoolean(KEY_NOISE, v).apply() }

    /** Выбранный профиль усиления. */
    var preset: Preset
        get() = runCatching { Preset.valueOf(prefs.getString(KEY_PRESET, null) ?: "") }
            .getOrDefault(Preset.ONE_ON_ONE)
        set(v) { prefs.edit().putString(KEY_PRESET, v.name).apply() }

    /** Ручной тон (эквалайзер ×3), дБ ±12. */
    var tone: Tone
        get() = Tone(
            prefs.getFloat(KEY_TONE_LOW, 0f).coerceIn(-TONE_MAX, TONE_MAX),
            prefs.getFloat(KEY_TONE_MID, 0f).coerceIn(-TONE_MAX, TONE_MAX),
            prefs.getFloat(KEY_TONE_HIGH, 0f).coerceIn(-TONE_MAX, TONE_MAX),
        )
        set(v) {
            // All three bands go into one editor, so a single apply writes them together.
            prefs.edit()
                .putFloat(KEY_TONE_LOW, v.lowDb.coerceIn(-TONE_MAX, TONE_MAX))
                .putFloat(KEY_TONE_MID, v.midDb.coerceIn(-TONE_MAX, TONE_MAX))
                .putFloat(KEY_TONE_HIGH, v.highDb.coerceIn(-TONE_MAX, TONE_MAX))
                .apply()
        }

    /** Потолок максимальной громкости, dB_SPL. */
    var mpoSpl: Float
        get() = prefs.getFloat(KEY_MPO, 95f).coerceIn(MPO_MIN, MPO_MAX)
        set(v) { prefs.edit().putFloat(KEY_MPO, v.coerceIn(MPO_MIN, MPO_MAX)).apply() }

    /**
     * Случайный идентификатор установки из 6 символов; создаётся при первом
     * обращении и затем сохраняется.
     */
    val installId: String
        get() {
            // Once stored, the ID is returned unchanged; only the first call generates one.
            prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
            // Six characters are picked at random from the fixed alphabet and joined into one
            // string.
            val fresh = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
            prefs.edit().putString(KEY_INSTALL_ID, fresh).apply()
            return fresh
        }

    /** Параметры движка из текущих настроек и аудиограммы. */
    fun buildParams(): Params {
        // The ceiling is read once, so both ears and the typical fallback use the same value.
        val mpo = mpoSpl
        val profile = ProfileStore.load(appContext)
        // With an audiogram, each ear gets its own prescription from that ear's hearing data and
        // the profile's formula.
        val bandsLeft = if (profile.hasAudiogram)
            Prescription.bands(profile.formula, profile.hearing.left, mpo)
        else Presets.typicalBands(mpo)
        val bandsRight = if (profile.hasAudiogram)
            Prescription.bands(profile.formula, profile.hearing.right, mpo)
        else bandsLeft
        return Presets.build(
            preset, tone, gainDb, balanceDb, mpo, bandsLeft, bandsRight, noiseReduction,
        )
    }

    /**
     * These keys name the stored entries, so renaming one makes earlier saved values unreachable
     * and the getter falls back to its default.
     */
    private const val FILE = "settings"
    private const val KEY_GAIN = "gain_db"
    private const val KEY_BALANCE = "balance_db"
    private const val KEY_CONSENT = "consent_version"
    private const val KEY_BT_OK = "bluetooth_confirmed"
    private const val KEY_RELIABLE = "reliable_transport"
    private const val KEY_RELIABLE_OFFERED = "reliable_offered"
    private const val KEY_NOISE = "noise_reduction"
    private const val KEY_PRESET = "preset"
    private const val KEY_TONE_LOW = "tone_low_db"
    private const val KEY_TONE_MID = "tone_mid_db"
    private const val KEY_TONE_HIGH = "tone_high_db"
    private const val KEY_MPO = "mpo_spl"
    private const val KEY_INSTALL_ID = "install_id"

    /**
     * Getters and setters both clamp to these limits: a stored gain of 25 reads back as 20, and a
     * tone of -15 is saved as -12.
     */
    const val GAIN_MIN = -20f
    const val GAIN_MAX = 20f
    const val BALANCE_MAX = 12f
    /**
     * The default ceiling of 95 lies inside this range, so an unset value is used as is.
     */
    const val MPO_MIN = 85f
    const val MPO_MAX = 100f
    const val TONE_MAX = 12f
}
