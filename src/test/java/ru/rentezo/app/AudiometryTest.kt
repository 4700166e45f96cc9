package ru.rentezo.app

import android.media.AudioTrack
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import ru.rentezo.app.audio.HearingEngine
import ru.rentezo.app.data.Profile
import ru.rentezo.app.data.ProfileStore
import ru.rentezo.app.fitting.Formula
import ru.rentezo.app.fitting.Params
import ru.rentezo.app.ui.AudiometryScreen
import ru.rentezo.app.ui.FittingScreen
import ru.rentezo.app.ui.RenteZoTheme

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudiometryTest.Listener::class])
class AudiometryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** «Ухо» теста: видит каждую посылку, которую TonePlayer пишет в AudioTrack. */
    @Implements(AudioTrack::class)
    class Listener : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            last = data.copyOfRange(offset, offset + size)
            return size
        }

        @Implementation
        protected fun pause() { paused = true }

        companion object {
            @Volatile var last: FloatArray? = null
            @Volatile var paused = false
        }
    }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) {
        Listener.last = null
        Listener.paused = false
        rule.activityRule.scenario.onActivity { it.setContent { RenteZoTheme(content) } }
    }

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

    @After fun quiet() = ShadowAudioRecord.clearSource()

    @Test
    fun wholeTestByButtonsFitsTheAmplifier() {
        ProfileStore.save(rule.activity, Profile(formula = Formula.NAL_R))
        var testing by mutableStateOf(false)
        // Как в RenteZoApp: «Подбор» → тест, onDone применяет параметры и возвращает на «Подбор».
        show {
            if (testing) AudiometryScreen(onDone = { HearingEngine.setParams(Prefs.buildParams()); testing = false })
            else FittingScreen(onOpenTest = { testing = true })
        }
        rule.onNodeWithText("Пройти тест слуха").performClick()
        rule.onNodeWithText("Начать").performClick()
        waitFor("В комнате тихо")
        rule.onNodeWithText("Продолжить").performClick()
        while (rule.onAllNodes(hasText("Готово")).fetchSemanticsNodes().isEmpty()) {
            rule.waitUntil(5_000) {
                rule.onAllNodes(hasText("Слышу") and isEnabled()).fetchSemanticsNodes().isNotEmpty() ||
                    rule.onAllNodes(hasText("Готово")).fetchSemanticsNodes().isNotEmpty()
            }
            if (rule.onAllNodes(hasText("Готово")).fetchSemanticsNodes().isEmpty())
                rule.onNodeWithText(if (heard(Listener.last!!)) "Слышу" else "Не слышу").performClick()
        }

        val saved = ProfileStore.load(rule.activity)
        assertEquals(RIGHT, saved.hearing.right.thresholds)
        assertEquals(LEFT, saved.hearing.left.thresholds)
        assertEquals(Formula.NAL_R, saved.formula)
        assertTrue(saved.measuredAt > 0)
        rule.onNodeWithText("Правое ухо: снижения почти нет, хуже на высоких частотах.").assertExists()
        rule.onNodeWithText("Левое ухо: умеренное снижение, примерно ровное по частотам.").assertExists()
        rule.onNodeWithText("Покажитесь врачу", substring = true).assertExists()

        rule.onNodeWithText("Готово").performScrollTo().performClick()
        rule.onNodeWithText("Что получилось").assertExists()
        rule.onNodeWithText("хуже на высоких частотах — правое", substring = true).assertExists()
        // Усиление по аудиограмме: на 250 Гц левому (45 дБ) больше, чем правому (0 дБ).
        val params = Prefs.buildParams()
        assertTrue(params.left[0].gainLowDb > params.right[0].gainLowDb)
    }

    @Test
    fun roomNoiseWarnsThenAdvisesAgainstAndLeavingStopsTheTone() {
        var shown by mutableStateOf(true)
        show { if (shown) AudiometryScreen(onDone = {}) }
        // -54 дБFS → 46 по шкале: шумновато; -40 дБFS → 60: слишком шумно.
        ShadowAudioRecord.setSource(Constant(0.002f))
        rule.onNodeWithText("Начать").performClick()
        waitFor("шумновато")
        rule.onNodeWithText("Продолжить").assertExists()
        ShadowAudioRecord.setSource(Constant(0.01f))
        rule.onNodeWithText("Замерить снова").performClick()
        waitFor("Не советуем продолжать")
        rule.onNodeWithText("Всё равно продолжить").performClick()
        rule.waitUntil(5_000) { Listener.last != null }
        shown = false
        rule.waitForIdle()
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
