package ru.rentezo.app

import android.Manifest
import android.app.Application
import android.media.AudioTrack
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import ru.rentezo.app.data.Profile
import ru.rentezo.app.data.ProfileStore
import ru.rentezo.app.fitting.Audiogram
import ru.rentezo.app.fitting.Formula
import ru.rentezo.app.fitting.Params
import ru.rentezo.app.safety.Consent

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudiometryTest.Listener::class])
class AudiometryTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<MainActivity>? = null

    /** «Ухо» теста: видит каждую посылку, которую TonePlayer пишет в AudioTrack. */
    @Implements(AudioTrack::class)
    class Listener : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            last = data.copyOfRange(offset, offset + size)
            return size
        }

        /** С [hold] посылка звучит, пока её не оборвут: уход с экрана не опоздает к её концу. */
        @Implementation
        override fun play() {
            super.play()
            val end = System.currentTimeMillis() + 10_000
            while (hold && !paused && System.currentTimeMillis() < end) Thread.sleep(10)
        }

        @Implementation
        protected fun pause() { paused = true }

        companion object {
            @Volatile var last: FloatArray? = null
            @Volatile var paused = false
            @Volatile var hold = false
        }
    }

    /** Согласие дано, микрофон разрешён: с «Главной» приложения — в «Подбор» и в тест слуха. */
    private fun openTest() {
        Listener.last = null
        Listener.paused = false
        Listener.hold = false
        Consent.accept()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("Подбор усиления")
        click("Пройти тест слуха")
        click("Начать")
    }

    // An activity left open keeps the next test's Compose from ever getting idle.
    @After fun close() {
        scenario?.close()
        ShadowAudioRecord.clearSource()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Слышит ли слушатель с порогами [RIGHT]/[LEFT] посылку: ухо, уровень и частота — из самих отсчётов. */
    private fun heard(s: FloatArray): Boolean {
        val left = (s.indices step 2).any { s[it] != 0f }
        val ch = ((if (left) 0 else 1) until s.size step 2).map { s[it] }
        val peak = ch.maxOf { abs(it) }
        if (peak == 0f) return false // пустая проба
        val level = ((100 + 20 * log10(peak)) / 5).roundToInt() * 5
        val hz = (1 until ch.size).count { ch[it - 1] < 0 && ch[it] >= 0 } / 0.6f
        val band = Params.CENTERS_HZ.indices.minBy { abs(Params.CENTERS_HZ[it] - hz) }
        return level >= (if (left) LEFT else RIGHT)[band]!!
    }

    @Test
    fun wholeTestByButtonsFitsTheAmplifier() {
        ProfileStore.save(app, Profile(formula = Formula.NAL_R))
        openTest()
        waitFor("В комнате тихо")
        click("Продолжить")
        while (rule.onAllNodes(hasText("Готово")).fetchSemanticsNodes().isEmpty()) {
            rule.waitUntil(5_000) {
                rule.onAllNodes(hasText("Слышу") and isEnabled()).fetchSemanticsNodes().isNotEmpty() ||
                    rule.onAllNodes(hasText("Готово")).fetchSemanticsNodes().isNotEmpty()
            }
            if (rule.onAllNodes(hasText("Готово")).fetchSemanticsNodes().isEmpty())
                rule.onNodeWithText(if (heard(Listener.last!!)) "Слышу" else "Не слышу").performClick()
        }

        val saved = ProfileStore.load(app)
        assertEquals(RIGHT, saved.hearing.right.thresholds)
        assertEquals(LEFT, saved.hearing.left.thresholds)
        assertEquals(Formula.NAL_R, saved.formula)
        assertTrue(saved.measuredAt > 0)
        rule.onNodeWithText("Правое ухо: снижения почти нет, хуже на высоких частотах.").assertExists()
        rule.onNodeWithText("Левое ухо: умеренное снижение, примерно ровное по частотам.").assertExists()
        rule.onNodeWithText("Покажитесь врачу", substring = true).assertExists()

        // «Готово» возвращает на «Подбор» с таблицей усиления по новой аудиограмме.
        click("Готово")
        rule.onNodeWithText("Что получилось").assertExists()
        rule.onNodeWithText("хуже на высоких частотах — правое", substring = true).assertExists()
        // Усиление по аудиограмме: на 250 Гц левому (45 дБ) больше, чем правому (0 дБ).
        val fitted = Prefs.buildParams()
        assertTrue(fitted.left[0].gainLowDb > fitted.right[0].gainLowDb)

        // Другая формула сохраняется в профиль и меняет параметры усилителя.
        click(Formula.HALF_GAIN.title)
        assertEquals(Formula.HALF_GAIN, ProfileStore.load(app).formula)
        rule.onNodeWithText(Formula.HALF_GAIN.hint).assertExists()
        assertNotEquals(fitted, Prefs.buildParams())
    }

    @Test
    fun unmeasuredFrequenciesTakeTheNearestMeasuredThreshold() {
        val a = Audiogram(listOf(null, 20f, null, null, null, null, 60f))
        assertEquals(listOf(20f, 20f, 20f, 20f, 60f, 60f, 60f), a.filled())
        assertEquals("хуже на высоких частотах", a.shape())
    }

    @Test
    fun roomNoiseWarnsThenAdvisesAgainstAndLeavingStopsTheTone() {
        // -54 дБFS → 46 по шкале: шумновато; -40 дБFS → 60: слишком шумно.
        ShadowAudioRecord.setSource(Constant(0.002f))
        openTest()
        waitFor("шумновато")
        rule.onNodeWithText("Продолжить").assertExists()
        ShadowAudioRecord.setSource(Constant(0.01f))
        click("Замерить снова")
        waitFor("Не советуем продолжать")
        Listener.hold = true
        click("Всё равно продолжить")
        rule.waitUntil(5_000) { Listener.last != null }
        // «Назад» посреди посылки: снова «Подбор», тон оборван.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Пройти тест слуха").assertExists()
        assertTrue(Listener.paused)
    }

    private class Constant(val v: Float) : ShadowAudioRecord.AudioRecordSource {
        override fun readInFloatArray(a: FloatArray, off: Int, size: Int, blocking: Boolean): Int {
            a.fill(v, off, off + size)
            return size
        }
    }

    private companion object {
        /** Пороги слушателя, дБ шкалы: справа спад на высоких, слева ровно 45 — разница больше 40. */
        val RIGHT = listOf<Float?>(0f, 0f, 0f, 0f, 45f, 45f, 45f)
        val LEFT = List<Float?>(7) { 45f }
    }
}
