/*
 * Runs the update flow from MainActivity against UpdateServer, which serves whatever
 * latest.properties and APK the test writes into a TemporaryFolder through serve(). Before any
 * launch, setUp advances elapsedRealtime, allows install requests, accepts consent and grants the
 * microphone permission. until() polls a condition for up to 60 s of wall-clock time, idling the
 * main looper between 20 ms sleeps, so both looper-posted work and work on other threads can
 * progress. Tests cover an update that is offered, downloaded and handed to the installer once,
 * manual checks from the about screen including one that fails, and a download resumed with Range
 * after an earlier failure.
 */
package ru.rentezo.app.update

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Collections
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import ru.rentezo.app.MainActivity
import ru.rentezo.app.safety.Consent
import ru.rentezo.stubs.UpdateServer

/** Обновления от старта MainActivity («Главная», «О программе») против стенда сайта обновлений (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Random(7) yields the same 300 000 bytes on every run; downloaded files are compared with it
     * byte for byte.
     */
    private val apk = Random(7).nextBytes(300_000)
    /**
     * serve() creates it on first use; aboutChecksByHand stops it and sets it to null to make the
     * site unreachable.
     */
    private var server: UpdateServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // The controller skips a non-forced check in the first minute of elapsedRealtime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        // Makes the package manager report that this app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Consent.accept()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun tearDown() {
        scenario?.close()
        // Null if no test called serve(), or if the test already stopped it.
        server?.stop()
    }

    /** Стенд отдаёт версию [code] с её APK. */
    private fun serve(code: Int) {
        // The file name carries the code, like the apk entry in latest.properties, from which
        // UpdateServer builds the APK URL.
        File(tmp.root, "app-$code.apk").writeBytes(apk)
        File(tmp.root, "latest.properties")
            .writeText("versionCode=$code\nversionName=1.0.$code\napk=app-$code.apk\n")
        // Only the first call starts a server; later calls just rewrite the files, which
        // UpdateServer reads again on every request.
        if (server == null) server = UpdateServer(tmp.root)
    }

    /** Новый старт приложения (предыдущий закрывается). */
    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Exact text, counted across all nodes, so several matching nodes do not fail it.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun until(what: String, cond: () -> Boolean) {
        // Wall-clock deadline of 60 s; check throws with the awaited description once it passes.
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "не дождались: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalledOnce() {
        serve(34)
        launch()
        // Version 34 must count as newer than the installed build, while 33 in aboutChecksByHand
        // counts as current.
        until("предложение 1.0.34") { shown("Вышла версия 1.0.34") }
        // Every stage the download passes through (Unconfined: collected on the setting thread).
        val seen = Collections.synchronizedList(mutableListOf<UpdateProgress>())
        val watch = CoroutineScope(Dispatchers.Unconfined)
        // Every value the progress flow emits is appended to seen until watch is cancelled.
        watch.launch { UpdateDownloads.progress.collect { seen += it } }
        rule.onNodeWithText("Обновить").performScrollTo().performClick()
        until("установщик") { shadowOf(app).peekNextStartedActivity() != null }
        watch.cancel()
        // At least one DOWNLOADING emission with a known size and a percent strictly between 0 and
        // 100 proves progress was reported mid-transfer.
        assertTrue(seen.toString(), seen.any { it.stage == UpdateStage.DOWNLOADING && it.known && it.percent in 1..99 })
        assertEquals(UpdateProgress(UpdateStage.READY, 100, known = true), seen.last())
        // Takes the install request that until() only peeked at, so a later check sees only newer
        // requests.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ru.rentezo.app.fileprovider", install.data!!.authority)
        // Masks the flags, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI's last segment names the file under filesDir/updates, which must equal the
        // served APK.
        assertArrayEquals(apk, File(app.filesDir, "updates/${install.data!!.lastPathSegment}").readBytes())
        until("«Установить»") { shown("Установить") }

        // Next start: the same downloaded version is offered again but not installed by itself.
        launch()
        until("предложение при втором старте") { shown("Вышла версия 1.0.34") && shown("Установить") }
        // The install request was taken earlier, so a non-null value here would be a second
        // install started on this launch.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aboutChecksByHand() {
        serve(33)
        launch()
        rule.onNodeWithText("О программе").performScrollTo().performClick()
        // The start-up check holds the button («Проверяю…») until it is answered.
        until("проверка при старте") { shown("Проверить обновления") }
        rule.onNodeWithText("Проверить обновления").performClick()
        // With 33 served, the manual check must report that the latest version is installed.
        until("тост «последняя»") { ShadowToast.getTextOfLatestToast() == "Установлена последняя версия" }

        // With the server stopped, the next check cannot connect.
        server!!.stop(); server = null
        rule.onNodeWithText("Проверить обновления").performClick()
        until("тост о провале") {
            ShadowToast.getTextOfLatestToast() == "Не удалось проверить обновления — нет связи с сайтом"
        }
        // FAILED gives the installed version, so Home has nothing to offer.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Going back from the about screen lands on Home, where the diagnostics entry is shown.
        rule.onNodeWithText("Диагностика").assertExists()
        rule.onNodeWithText("Вышла версия", substring = true).assertDoesNotExist()
    }

    @Test
    fun unfinishedDownloadIsResumedAfterRestart() {
        // The stand-in is down: the download fails, and what to fetch stays saved.
        val latest = Updater.Latest(34, "1.0.34", "https://download.app-cdn.example/apk/app-34.apk")
        UpdateDownloads.start(app, latest)
        // No server is running yet, so the download must end in FAILED.
        until("провал закачки") { UpdateDownloads.progress.value.stage == UpdateStage.FAILED }
        // As if the previous process had stopped after 100 000 bytes (zeros, to tell them apart).
        val partial = File(app.filesDir, "updates/update-34.apk").apply { writeBytes(ByteArray(100_000)) }

        serve(34)
        // Resuming must continue the 100 000-byte file by asking for "bytes=100000-". UpdateServer
        // answers with 206 and 300 000 − 100 000 = 200 000 bytes.
        UpdateDownloads.resume(app)
        until("READY") { UpdateDownloads.progress.value.stage == UpdateStage.READY }
        // Only the rest came through Range and was appended.
        assertArrayEquals(ByteArray(100_000) + apk.copyOfRange(100_000, apk.size), partial.readBytes())
        val nm = app.getSystemService(NotificationManager::class.java)
        // Exactly one notification must exist, and its title must say the update is ready to
        // install.
        assertEquals("Обновление готово к установке",
            shadowOf(nm).allNotifications.single().extras.getString("android.title"))
    }
}
