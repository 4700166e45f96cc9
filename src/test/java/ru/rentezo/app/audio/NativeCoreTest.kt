package ru.rentezo.app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import ru.rentezo.app.Prefs
import ru.rentezo.app.fitting.GainLaw

/** Robolectric's AudioTrack drops 16-bit writes; this one hands them to the test. */
@Implements(AudioTrack::class)
class ShortWritingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, from: Int, size: Int, format: Int, blocking: Boolean): Int {
        written(data, from, size)
        return size
    }
}

private var written: (ShortArray, Int, Int) -> Unit = { _, _, _ -> }

/** The native core through the app's own paths: self-test, reliable transport, fast transport. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShortWritingAudioTrack::class])
class NativeCoreTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    /** Microphone stand-in: a 1 kHz tone at [amplitude] of full scale, delivered in real time. */
    @Volatile private var amplitude = 0.01
    private var phase = 0L
    private val out = ArrayList<Short>()

    @Before
    fun setUp() {
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()),
        )
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) {
                    a[offset + i] = (amplitude * 32767 * sin(2 * PI * 1000 * phase++ / 48000)).toInt().toShort()
                }
                Thread.sleep(size * 1000L / 48000)
                return size
            }
        })
        written = { data, from, size -> synchronized(out) { for (i in from until from + size) out.add(data[i]) } }
        Prefs.noiseReduction = false
    }

    @After
    fun tearDown() {
        HearingEngine.stop()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun selfTestMeasuresTheDefaultProcessingAsTheLaw() {
        val report = SelfTest.run(48000f)
        assertEquals(7, report.rows.size)
        assertTrue("worst ${report.worstErrorDb}", report.passed)
    }

    @Test
    fun reliablePathAmplifiesByTheFittedGainAndStopsAtTheCeiling() {
        Prefs.reliableTransport = true
        // −40 dBFS in with inputCalDb 120 is 80 dB SPL at the 1 kHz band.
        val params = Prefs.buildParams()
        assertTrue(HearingEngine.start(app, params))
        val (left, right) = settledPeaks()
        val gain = GainLaw.gainDb(params.left[2], params, 80f)
        // Acoustic gain = output SPL − input SPL = (out dBFS + outputCalDb) − (−40 + inputCalDb).
        assertEquals(gain, dbfs(left) + params.outputCalDb - (-40f + params.inputCalDb), 1f)
        assertEquals(left, right, left * 0.05f)

        // Loud input with the most gain: the output peak stays at the ceiling (mpoSpl).
        Prefs.gainDb = Prefs.GAIN_MAX
        Prefs.mpoSpl = Prefs.MPO_MIN
        val loud = Prefs.buildParams()
        HearingEngine.setParams(loud)
        amplitude = 0.3
        val ceiling = loud.mpoSpl - loud.outputCalDb
        val (l2, r2) = settledPeaks()
        assertEquals(ceiling, dbfs(l2), 0.5f)
        assertTrue(dbfs(r2) <= ceiling + 0.5f)
    }

    @Test
    fun fastPathCountsCallbacksOnTheStandInAndStops() {
        Prefs.reliableTransport = false
        assertTrue(HearingEngine.start(app, Prefs.buildParams()))
        val before = HearingEngine.blocksNow()
        Thread.sleep(300)
        HearingEngine.publish()
        val running = HearingEngine.state.value
        assertTrue(running.running && running.transport == TRANSPORT_FAST)
        assertTrue(HearingEngine.blocksNow() > before)
        HearingEngine.stop()
        assertTrue(!HearingEngine.state.value.running)
    }

    /** Peak sample magnitude per channel over the last 100 ms, after 1.5 s of settling. */
    private fun settledPeaks(): Pair<Float, Float> {
        Thread.sleep(1500)
        val tail = synchronized(out) { out.takeLast(9600).also { out.clear() } }
        fun peak(ch: Int) = tail.filterIndexed { i, _ -> i % 2 == ch }.maxOf { abs(it.toInt()) } / 32767f
        return peak(0) to peak(1)
    }

    /** dBFS of a sine with this peak (full-scale sine = 0 dBFS). */
    private fun dbfs(peak: Float) = 20 * log10(peak)
}
