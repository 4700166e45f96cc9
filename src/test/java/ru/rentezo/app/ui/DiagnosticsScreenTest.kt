package ru.rentezo.app.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.media.AudioManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import ru.rentezo.app.MainActivity
import ru.rentezo.app.Prefs
import ru.rentezo.app.audio.HearingState
import ru.rentezo.stubs.DiagServer

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val state = mutableStateOf(HearingState())

    // Home has no Diagnostics button on this branch yet: the screen is composed over the started app.
    private fun open() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.runOnUiThread { rule.activity.setContent { RenteZoTheme { DiagnosticsScreen(state.value) } } }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String, tick: () -> Unit = {}) = rule.waitUntil(30_000) {
        tick()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun reportFollowsStateIsCopiedAndSent() {
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        open()
        rule.onNodeWithText("Вероятная причина: усилитель не запущен", substring = true).assertExists()
        state.value = HearingState(running = true, sampleRate = 48000, transport = 2)
        rule.onNodeWithText("надёжный режим включён, но блоки не идут", substring = true).assertExists()

        click("Скопировать отчёт")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("Установка: ${Prefs.installId}"))
        rule.onNodeWithText(clip).assertExists()

        DiagServer().use { server ->
            click("Отправить диагностику")
            waitFor("Код:")
            rule.onNodeWithText("Код: ${server.codes.single()}", substring = true).assertExists()
            assertEquals(Prefs.installId, server.reports.single().getString("installId"))
        }
    }

    @Test
    fun sendWithServerDownShowsFailure() {
        open()
        click("Отправить диагностику")
        waitFor("Не удалось отправить отчёт")
    }

    @Test
    fun selfTestShowsMeasuredRows() {
        open()
        click("Проверить обработку")
        waitFor("Проверка пройдена")
        rule.onNodeWithText("1к Гц: ", substring = true).assertExists()
    }

    @Test
    fun switchStoresReliableMode() {
        open()
        rule.onNode(isToggleable()).performScrollTo().performClick().assertIsOn()
        assertTrue(Prefs.reliableTransport)
    }

    @Test
    fun probeShowsVerdict() {
        // The microphone hears a square wave of about -21 dBFS.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in off until off + n) a[i] = if (i % 2 == 0) 3000 else -3000
                return n
            }
        })
        open()
        click("Проверить надёжный режим")
        waitFor("Работает: за три секунды прошло", tick = { ShadowSystemClock.advanceBy(Duration.ofMillis(100)) })
        rule.onNodeWithText("Можно включать надёжный режим", substring = true).assertExists()
    }
}
