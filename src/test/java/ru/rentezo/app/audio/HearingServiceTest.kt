/*
 * Drives HearingService under Robolectric as the system would: each test sets which outputs the
 * shadow AudioManager reports and asks HearingService to start, and deliverStart replays that
 * recorded request into a real service. Assertions read HearingEngine.state, the shadow
 * NotificationManager and the engine's block counter. blocksFlow polls that counter in wall-clock
 * time, because audio runs on real threads and not on the looper. Stop requests are also only
 * recorded, so deliverStop checks the recorded stop and then destroys the controller. tearDown
 * closes any launched activity, stops the engine and clears the microphone source, so no test
 * inherits another's state.
 */
package ru.rentezo.app.audio

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import ru.rentezo.app.MainActivity
import ru.rentezo.app.Prefs
import ru.rentezo.app.ui.ReliableTransportToggle

@RunWith(RobolectricTestRunner::class)
class HearingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadow of the system AudioManager; setOutputDevices on it decides which outputs the service
     * finds when it starts.
     */
    private val audio = shadowOf(app.getSystemService(AudioManager::class.java)!!)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    /**
     * Only the type is set on these devices; tests change which of them the shadow AudioManager
     * reports.
     */
    private val headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
    private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

    /** The launched app; destroyed after the test, or later tests' Compose never gets idle. */
    private var launched: ActivityScenario<MainActivity>? = null

    /**
     * The scenario is kept in launched so tearDown can close it; onActivity has run by the time
     * launch returns, so the lateinit is already assigned.
     */
    private fun launch(): MainActivity {
        lateinit var activity: MainActivity
        launched = ActivityScenario.launch(MainActivity::class.java).apply { onActivity { activity = it } }
        return activity
    }

    @After
    fun tearDown() {
        launched?.close()
        // HearingEngine is reached statically, so its state outlives the test instance; it is
        // stopped here even when a test only destroyed the service.
        HearingEngine.stop()
        // Removes the silent microphone that stalledStreamIsRestarted installs, so later tests get
        // Robolectric's default recording again.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun startFromAppPlaysToHeadphonesWithNotificationAndStops() {
        // Speaker and headphones are both attached, and the wired headphones must win as the
        // route.
        audio.setOutputDevices(listOf(speaker, headphones))
        val activity = launch()

        // Under Robolectric this only records the start request; deliverStart turns it into a
        // created and started service.
        HearingService.start(activity)
        val service = deliverStart()
        val state = HearingEngine.state.value
        assertTrue(state.running)
        assertEquals("Проводные наушники", state.route.name)
        assertEquals(TRANSPORT_FAST, state.transport)
        // The engine must really be producing audio blocks, not just report running.
        assertTrue("блоки не идут", blocksFlow())
        val shown = notifications.getNotification(Notifications.ID)
        assertEquals("Усилитель работает", shown.extras.getString(Notification.EXTRA_TITLE))
        // The notification text must begin with the route name followed by " · ".
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Проводные наушники · "))

        // Also only recorded; deliverStop asserts the request and destroys the service, after
        // which the notification must be gone.
        HearingService.stop(activity)
        deliverStop(service)
        assertFalse(HearingEngine.state.value.running)
        assertNull(notifications.getNotification(Notifications.ID))
    }

    @Test
    fun refusesWithoutHeadphonesAndStateSaysWhy() {
        // Two rounds: only the speaker, which must give FORBIDDEN, and no outputs at all, which
        // must give NONE.
        for ((devices, quality) in listOf(listOf(speaker) to RouteQuality.FORBIDDEN, listOf<AudioDeviceInfo>() to RouteQuality.NONE)) {
            audio.setOutputDevices(devices)
            HearingService.start(app)
            val service = deliverStart()
            // The service has to stop itself, as seen through its shadow, without any stop request
            // from outside.
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            val state = HearingEngine.state.value
            assertFalse(state.running)
            assertEquals(quality, state.route.quality)
            // Only the FORBIDDEN round has a device to name; with no outputs there is no name to
            // check.
            if (quality == RouteQuality.FORBIDDEN) assertEquals("Динамик телефона", state.route.name)
            // Destroyed every round, so the next round's deliverStart builds a fresh service from
            // the next recorded request.
            service.destroy()
        }
    }

    @Test
    fun reliableToggleRestartsOnTheOtherTransport() {
        audio.setOutputDevices(listOf(headphones))
        HearingService.start(app)
        val service = deliverStart()
        // The toggle is called directly with a fresh Compose state starting at false; no activity
        // is launched.
        val toggle = ReliableTransportToggle(app, mutableStateOf(false))

        // Switching on while running must restart the engine on the reliable transport, and blocks
        // must flow again afterwards.
        toggle(true)
        assertEquals(TRANSPORT_RELIABLE, HearingEngine.state.value.transport)
        assertTrue("блоки не идут", blocksFlow())
        toggle(false)
        assertEquals(TRANSPORT_FAST, HearingEngine.state.value.transport)
        assertTrue(HearingEngine.state.value.running)
        service.destroy()
    }

    @Test
    fun stalledStreamIsRestarted() {
        // Микрофон молчит — блоки не идут.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read yields 0 samples, so no audio blocks are ever produced.
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean) = 0
        })
        // Selects the reliable transport, so JavaTransport.startedAtMs shows whether a restart
        // happened.
        Prefs.reliableTransport = true
        audio.setOutputDevices(listOf(headphones))
        HearingService.start(app)
        val service = deliverStart()
        val firstStart = JavaTransport.startedAtMs

        // Advances the main looper to one second past TransportPlan.STALL_GRACE_MS. A restart of
        // the stalled stream in that window moves startedAtMs forward, while the state must stay
        // running.
        ShadowLooper.idleMainLooper(TransportPlan.STALL_GRACE_MS + 1000, TimeUnit.MILLISECONDS)
        assertTrue(JavaTransport.startedAtMs > firstStart)
        assertTrue(HearingEngine.state.value.running)
        service.destroy()
    }

    @Test
    fun unpluggingHeadphonesWhileRunningStopsPlaying() {
        audio.setOutputDevices(listOf(speaker, headphones))
        val activity = launch()
        HearingService.start(activity)
        val service = deliverStart()
        assertTrue(HearingEngine.state.value.running)

        // The second argument notifies registered device callbacks, as an unplug would; idling the
        // main looper then delivers them.
        audio.removeOutputDevice(headphones, true)
        ShadowLooper.idleMainLooper()
        // The service must ask for its own stop; with only the speaker left, the route becomes
        // FORBIDDEN.
        deliverStop(service)
        val state = HearingEngine.state.value
        assertFalse(state.running)
        assertEquals(RouteQuality.FORBIDDEN, state.route.quality)
    }

    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    /** Как система: отдаёт записанный запуск службе. */
    private fun deliverStart(): ServiceController<HearingService> {
        // Consumes the oldest recorded start request and checks that it targets HearingService.
        val intent = shadowOf(app).nextStartedService
        assertEquals(HearingService::class.java.name, intent.component?.className)
        // create() and then startCommand with flags 0 and start id 1, the same order the system
        // uses.
        return Robolectric.buildService(HearingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Как система: останавливает службу, если её остановку просили. */
    private fun deliverStop(service: ServiceController<HearingService>) {
        // Consumes the oldest recorded stop request; the assertion fails if no stop for
        // HearingService was requested.
        assertEquals(HearingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        service.destroy()
    }

    /** Счётчик блоков растёт в реальном времени (до секунды ожидания). */
    private fun blocksFlow(): Boolean {
        // Polls 100 times with 10 ms sleeps, so it waits about one second in total. It returns
        // true as soon as blocksNow differs from this first reading.
        val before = HearingEngine.blocksNow()
        repeat(100) {
            Thread.sleep(10)
            if (HearingEngine.blocksNow() != before) return true
        }
        return false
    }
}
