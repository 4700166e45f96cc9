/*
 * Tests the diagnostics screen end to end from a launched MainActivity, through an empty Compose
 * rule that attaches to whatever activity ActivityScenario starts. open() accepts consent, grants
 * RECORD_AUDIO, launches the activity and navigates to diagnostics. click scrolls a node into view
 * before clicking it. waitFor polls the semantics tree for a substring for up to 30 s, optionally
 * running a tick first on each round to move the simulated clock. close() destroys any service,
 * closes the activity and clears the microphone source.
 */
package ru.rentezo.app.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import ru.rentezo.app.MainActivity
import ru.rentezo.app.Prefs
import ru.rentezo.app.audio.HearingEngine
import ru.rentezo.app.audio.HearingService
import ru.rentezo.app.audio.TRANSPORT_RELIABLE
import ru.rentezo.app.safety.Consent
import ru.rentezo.stubs.DiagServer

/** «Главная» → «Диагностика» от старта MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    /**
     * The empty rule launches nothing itself; its Compose content comes from the activity that
     * open() or the test launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Only switchRestartsTheRunningAmplifierInReliableMode builds a service; it stays null in the
     * other tests.
     */
    private var service: ServiceController<HearingService>? = null

    // Nothing may outlive the test: the activity, the service with its engine, the microphone's source.
    @After fun close() {
        service?.destroy()
        scenario?.close()
        ShadowAudioRecord.clearSource()
    }

    private fun open() {
        // Consent and the microphone permission are put in place before the launch, so the
        // activity starts with both already granted.
        Consent.accept()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("Диагностика")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches on a substring, so a prefix such as "Код:" is enough. tick runs before every check,
     * which lets a caller advance time between polls. waitUntil fails the test after 30 000 ms.
     */
    private fun waitFor(text: String, tick: () -> Unit = {}) = rule.waitUntil(30_000) {
        tick()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun reportIsCopiedAndSent() {
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        open()
        // No amplifier was started in this test, so the report's likely-cause line must say it is
        // not running.
        rule.onNodeWithText("Вероятная причина: усилитель не запущен", substring = true).assertExists()

        click("Скопировать отчёт")
        // Reads the first item of the primary clip; the non-null assertions fail the test if
        // copying left the clipboard empty.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("Установка: ${Prefs.installId}"))
        // The whole copied text must also appear on screen as a single node.
        rule.onNodeWithText(clip).assertExists()

        // use closes the server when the block ends, even if an assertion inside it fails.
        DiagServer().use { server ->
            click("Отправить диагностику")
            waitFor("Код:")
            // single() also checks that exactly one report reached the server; the screen must
            // show the code returned for it.
            rule.onNodeWithText("Код: ${server.codes.single()}", substring = true).assertExists()
            assertEquals(Prefs.installId, server.reports.single().getString("installId"))
        }
    }

    @Test
    fun sendWithServerDownShowsFailure() {
        // No DiagServer is running in this test, so the send must end in the failure message.
        open()
        click("Отправить диагностику")
        waitFor("Не удалось отправить отчёт")
    }

    @Test
    fun selfTestShowsMeasuredRows() {
        open()
        click("Проверить обработку")
        // The self-test runs on click; once it has passed, a row for the 1 kHz band must be
        // listed.
        waitFor("Проверка пройдена")
        rule.onNodeWithText("1к Гц: ", substring = true).assertExists()
    }

    @Test
    fun switchRestartsTheRunningAmplifierInReliableMode() {
        // Only wired headphones are reported, so the amplifier is allowed to start.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()),
        )
        Consent.accept()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The click only records a start request; the next statement replays it as a created and
        // started service.
        click("Включить")
        // As the system would: the recorded start request creates the service.
        service = Robolectric.buildService(HearingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        click("Диагностика")
        // Waits until the report shows the fast transport before the switch is flipped.
        waitFor("Режим звука: быстрый (AAudio)")

        // onNode requires exactly one toggleable node on the screen; the click must leave it on.
        rule.onNode(isToggleable()).performScrollTo().performClick().assertIsOn()
        assertTrue(Prefs.reliableTransport)
        assertEquals(TRANSPORT_RELIABLE, HearingEngine.state.value.transport)
        assertTrue(HearingEngine.state.value.running)
        // The report follows the engine's state.
        waitFor("Режим звука: надёжный (AudioRecord)")
    }

    @Test
    fun probeShowsVerdict() {
        // The microphone hears a square wave of about -21 dBFS.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Alternates +3000 and −3000 by index. 3000/32767 ≈ 0.0916 of full scale, and
                // 20·log10(0.0916) ≈ −20.8 dBFS. Reads never sleep or block.
                for (i in off until off + n) a[i] = if (i % 2 == 0) 3000 else -3000
                return n
            }
        })
        open()
        click("Проверить надёжный режим")
        // The probe runs 3 s of elapsedRealtime, the simulated clock: its verdict means it has ended.
        waitFor("Работает: за три секунды прошло", tick = { ShadowSystemClock.advanceBy(Duration.ofMillis(100)) })
        // The verdict line must recommend enabling the reliable mode.
        rule.onNodeWithText("Можно включать надёжный режим", substring = true).assertExists()
    }
}
