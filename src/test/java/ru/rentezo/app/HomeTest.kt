/*
 * Robolectric tests that drive MainActivity's Compose screens: consent and microphone access,
 * sound settings saved in Prefs and heard in the native core's output, the Bluetooth confirmation
 * with pause and resume, the reliable-transport and update offers, and back navigation. Each test
 * first sets the consent, permission and audio-output state, then launches the activity. The test
 * then acts as the system itself: it answers permission requests from the recorded request intent,
 * and it builds HearingService from the recorded start intent. The @After hook tears down both, so
 * every test has to call launch before it ends.
 */
package ru.rentezo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import ru.rentezo.app.audio.HearingEngine
import ru.rentezo.app.audio.HearingService
import ru.rentezo.app.audio.HearingState
import ru.rentezo.app.audio.NativeBridge
import ru.rentezo.app.audio.TRANSPORT_FAST
import ru.rentezo.app.audio.TRANSPORT_RELIABLE
import ru.rentezo.app.fitting.Preset
import ru.rentezo.app.fitting.Tone
import ru.rentezo.app.safety.Consent
import ru.rentezo.app.ui.HomeScreen
import ru.rentezo.app.ui.RenteZoTheme
import ru.rentezo.app.update.UpdateProgress
import ru.rentezo.app.update.UpdateStage
import ru.rentezo.app.update.Updater
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * An empty rule creates no activity of its own and attaches to the one ActivityScenario
     * launches, so all node lookups wait until launch has run.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadow of the system AudioManager; tests set and add output devices on it to steer what Home
     * says about where sound can go.
     */
    private val audio = shadowOf(app.getSystemService(AudioManager::class.java))

    /**
     * An AudioDeviceInfo that carries only a type, enough for the output checks these tests
     * exercise.
     */
    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Stays null unless deliverStart ran, so close() destroys only a service that was actually
     * created.
     */
    private var service: ServiceController<HearingService>? = null

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Согласие дано, микрофон разрешён, подключён выход [outputType] — приложение с «Главной». */
    private fun home(outputType: Int) {
        Consent.accept()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        audio.setOutputDevices(listOf(device(outputType)))
        // Everything above is set before launch, so the first composition already sees consent,
        // permission and an output, and opens Home.
        launch()
    }

    // A composition left open keeps the next test's Compose from ever getting idle; a service left
    // running keeps its engine and a stale HearingService.restart target.
    @After fun close() {
        service?.destroy()
        scenario.close()
    }

    /** Как система: служба создаётся по записанному запросу Home на её запуск. */
    private fun deliverStart() {
        // Pops the start intent Home recorded; building the service with that same intent hands it
        // whatever extras Home put there.
        val intent = shadowOf(app).nextStartedService
        assertEquals(HearingService::class.java.name, intent.component?.className)
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1, as a first
        // start would.
        service = Robolectric.buildService(HearingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Как система: отвечает на последний запрос разрешений (микрофон среди них). */
    private fun answerMic(granted: Boolean) = scenario.onActivity { a ->
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        // The non-null assertion fails the test if the request did not carry the permission names
        // in this extra.
        val names = asked.getStringArrayExtra(PERMISSION_NAMES)!!
        assertTrue(Manifest.permission.RECORD_AUDIO in names)
        // Granting in the shadow before delivering the result keeps later permission checks
        // consistent with the answer.
        if (granted) shadowOf(app).grantPermissions(*names)
        // Every requested permission gets the same answer, e.g. three names refused gives three
        // PERMISSION_DENIED entries.
        val results = IntArray(names.size) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED }
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
            Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results))
    }

    /**
     * Scrolling first keeps nodes below the fold clickable; the lookup fails if the text is
     * missing or matches more than one node.
     */
    private fun text(s: String) = rule.onNodeWithText(s).performScrollTo()

    /**
     * SetProgress calls the slider's own value setter directly in slider units, with no drag, e.g.
     * 10f on «Громкость» lands as 10 dB in Prefs.gainDb.
     */
    private fun slide(label: String, value: Float) = rule.onNodeWithContentDescription(label)
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /** Энергия выхода ядра (лев., прав.) на тоне 1 кГц −50 dBFS при его текущих параметрах. */
    private fun engineOut(): Pair<Double, Double> {
        // Starts the core's block path at 48000 Hz with the current parameters; it has to return
        // true or the energy figures mean nothing.
        assertTrue(NativeBridge.nativeBlockStart(48000))
        // A 48-sample period at 48000 Hz gives 1 kHz; an amplitude of 100 out of 32767 is about
        // −50 dBFS.
        val mic = ShortArray(480) { (100 * sin(2 * PI * it / 48)).toInt().toShort() }
        // The output is interleaved stereo: two samples per input sample, left at even indices and
        // right at odd ones.
        val out = ShortArray(960)
        var l = 0.0
        var r = 0.0
        // 50 blocks of 480 samples make 24000 samples, half a second, so the sums average over
        // many periods.
        repeat(50) {
            NativeBridge.nativeBlockProcess(mic, out, 480)
            // Sum of squared samples per channel; only the ratios between runs are compared, so no
            // normalisation is needed.
            for (i in 0 until 480) { l += out[2 * i] * out[2 * i]; r += out[2 * i + 1] * out[2 * i + 1] }
        }
        NativeBridge.nativeBlockStop()
        return l to r
    }

    @Test
    fun firstLaunchTakesConsentAsksMicrophoneAndOpensHome() {
        launch()
        // The first red-flag bullet must be on the onboarding screen before consent is given.
        text("• ${Consent.redFlags.first()}")
        text("Начать").performClick()
        assertTrue(Consent.accepted)
        rule.onNodeWithText("Нужен доступ к микрофону").assertExists()
        // Refusing leaves Home on the microphone request; the next click has to raise a new
        // request for answerMic to find.
        answerMic(granted = false)
        // Refused: Home stays behind the microphone, and its button asks again.
        rule.onNodeWithText("Дать доступ к микрофону").performClick()
        answerMic(granted = true)
        // No output at all yet, then only the phone's speaker: Home says why it can't start.
        rule.onNodeWithText("Включить").assertIsNotEnabled()
        rule.onNodeWithText("Некуда выводить звук — подключите наушники.").assertExists()
        // The second argument notifies registered device callbacks, so Home updates without a
        // relaunch.
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), true)
        rule.onNodeWithText("Подключите наушники: через динамик телефона усилитель не включается — будет свист.")
            .assertExists()
        rule.onNodeWithText("Включить").assertIsNotEnabled()
    }

    @Test
    fun soundSettingsAreStoredAndReachTheEngine() {
        home(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        slide("Громкость", Prefs.GAIN_MIN)
        val quiet = engineOut()
        slide("Громкость", 10f)
        assertEquals(10f, Prefs.gainDb, 0.01f)
        val loud = engineOut()
        // More than ten times the energy means over 10 dB louder at the 1 kHz test tone.
        assertTrue(loud.first > 10 * quiet.first)
        slide("Баланс", Prefs.BALANCE_MAX)
        assertEquals(Prefs.BALANCE_MAX, Prefs.balanceDb, 0.01f)
        // Full balance to the right must leave the right channel with over four times the left's
        // energy, about 6 dB.
        engineOut().let { (l, r) -> assertTrue(r > 4 * l) }
        text("Улица").performClick()
        assertEquals(Preset.STREET, Prefs.preset)
        rule.onNodeWithText(Preset.STREET.hint).assertExists()
        slide("Низкие", -6f)
        slide("Средние", 3f)
        slide("Высокие", 6f)
        assertEquals(Tone(-6f, 3f, 6f), Prefs.tone)
        text("Шумоподавление").performClick()
        assertFalse(Prefs.noiseReduction)
        slide("Потолок громкости", 90f)
        assertEquals(90f, Prefs.mpoSpl, 0.01f)
    }

    @Test
    fun bluetoothNeedsConfirmationAndPauseMutes() {
        home(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        rule.onNodeWithText("Выключено · Bluetooth-наушники").assertExists()
        text("Включить").performClick()
        // Cancelling closes the warning without recording a confirmation, which the next two
        // assertions check.
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithText("Через Bluetooth будет плохо").assertDoesNotExist()
        assertFalse(Prefs.bluetoothConfirmed)
        text("Включить").performClick()
        rule.onNodeWithText("Всё равно включить").performClick()
        assertTrue(Prefs.bluetoothConfirmed)
        rule.onNodeWithText("Через Bluetooth будет плохо").assertDoesNotExist()
        // «Включаю…» appears once the start is requested, before any service exists; deliverStart
        // is what brings the engine up.
        rule.onNodeWithText("Включаю…").assertExists()
        deliverStart()
        rule.waitUntil { HearingEngine.state.value.running }
        text("Пауза").performClick()
        rule.waitUntil { HearingEngine.state.value.paused }
        text("Продолжить").performClick()
        rule.waitUntil { !HearingEngine.state.value.paused }
        text("Выключить").performClick()
        // «Выключить» has to record a stop request aimed at HearingService.
        assertEquals(HearingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun reliableAndUpdateOffers() {
        home(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        text("Включить").performClick()
        deliverStart()
        assertEquals(TRANSPORT_FAST, HearingEngine.state.value.transport)
        // The offer is judged on a made-up failing state; the running service is the real one.
        val state = mutableStateOf(HearingState())
        // A version code equal to the installed one must not produce the update banner, which is
        // checked further down.
        val latest = mutableStateOf(Updater.Latest(BuildConfig.VERSION_CODE, "1.0.33", "https://x/a.apk"))
        val progress = mutableStateOf(UpdateProgress())
        val installed = mutableListOf<Updater.Latest>()
        scenario.onActivity {
            it.setContent {
                RenteZoTheme {
                    // The lambda collects every Latest passed to the update button, so the click
                    // can be checked without installing anything.
                    HomeScreen(state.value, {}, {}, {}, latest.value, progress.value, { l -> installed += l })
                }
            }
        }
        // The fast path gives no blocks for 2 s (the judge's own delays run in real time here):
        // offered; the answer is remembered either way.
        fun failFastPath(): Boolean {
            // Going back to a stopped state and settling first gives the screen a fresh transition
            // into running on every call.
            state.value = HearingState()
            rule.waitForIdle()
            state.value = HearingState(running = true, transport = TRANSPORT_FAST)
            return runCatching {
                // waitUntil throws once 3 s pass; runCatching turns that into false, meaning no
                // offer was shown.
                rule.waitUntil(3000) { rule.onAllNodesWithText("Не сейчас").fetchSemanticsNodes().isNotEmpty() }
            }.isSuccess
        }
        assertTrue(failFastPath())
        text("Не сейчас").performClick()
        assertTrue(Prefs.reliableOffered)
        assertFalse(Prefs.reliableTransport)
        // Once declined, the remembered answer suppresses the offer.
        assertFalse(failFastPath())
        Prefs.reliableOffered = false
        assertTrue(failFastPath())
        text("Включить надёжный режим").performClick()
        assertTrue(Prefs.reliableOffered && Prefs.reliableTransport)
        // Accepting must switch the real running engine, not just the fake state, to the reliable
        // transport.
        assertEquals(TRANSPORT_RELIABLE, HearingEngine.state.value.transport)
        rule.onNodeWithText("Включить надёжный режим").assertDoesNotExist()

        rule.onNodeWithText("Вышла версия", substring = true).assertDoesNotExist()
        // One version above the installed code is enough to show the banner with its version name.
        latest.value = Updater.Latest(BuildConfig.VERSION_CODE + 1, "1.0.34", "https://x/b.apk")
        text("Вышла версия 1.0.34")
        text("Обновить").performClick()
        assertEquals(listOf(latest.value), installed)
        progress.value = UpdateProgress(UpdateStage.DOWNLOADING, percent = 40, known = true)
        rule.onNodeWithText("Загружаю… 40%").assertExists()
        // 40 percent has to be exposed as 0.4 on a 0 to 1 progress range.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertExists()
    }

    @Test
    fun backFromOtherScreensReturnsHome() {
        home(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        // Each pair is a button on Home and a text found only on the screen it opens; «Включить»
        // being gone proves Home was left.
        for ((button, shown) in listOf(
            "Подбор усиления" to "Пройти тест слуха",
            "Диагностика" to "Диагностика",
            "О программе" to "Чем это не является",
        )) {
            text(button).performClick()
            rule.onNodeWithText(shown).assertExists()
            rule.onNodeWithText("Включить").assertDoesNotExist()
            // Back goes through the activity's dispatcher, the same path a system back press
            // takes.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Включить").assertExists()
        }
    }

    private companion object {
        // PackageManager's hidden extras of the system's permission request and its answer.
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
