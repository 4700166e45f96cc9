package ru.rentezo.app.update

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import ru.rentezo.app.ui.AboutScreen
import ru.rentezo.stubs.UpdateServer

/**
 * Обновления от старта MainActivity против стенда сайта обновлений (stubs/server).
 * Home пока заглушка, поэтому предложение и прогресс читаются из состояния MainActivity,
 * которое она отдаёт Home, а «Обновить» — это вызов контроллера, как из Home.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val apk = Random(7).nextBytes(300_000)
    private var server: UpdateServer? = null

    @Before fun setUp() {
        // The controller skips a non-forced check in the first minute of elapsedRealtime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun tearDown() { server?.stop(); scenarios.forEach { it.close() } }

    /** Стенд отдаёт версию [code] с её APK. */
    private fun serve(code: Int) {
        File(tmp.root, "app-$code.apk").writeBytes(apk)
        File(tmp.root, "latest.properties")
            .writeText("versionCode=$code\nversionName=1.0.$code\napk=app-$code.apk\n")
        if (server == null) server = UpdateServer(tmp.root)
    }

    private fun launch(): MainActivity {
        lateinit var a: MainActivity
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }.onActivity { a = it }
        return a
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> MainActivity.field(name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    private val MainActivity.latest get() = field<MutableState<Updater.Latest?>>("latest\$delegate").value
    private val MainActivity.progress get() = field<MutableState<UpdateProgress>>("progress\$delegate").value
    private val MainActivity.updates get() = field<UpdateController>("updates")

    private fun until(what: String, cond: () -> Boolean) {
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
        val a = launch()
        until("предложение 1.0.34") { a.latest?.versionCode == 34 }
        a.updates.start(a.latest!!)
        until("установщик") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(UpdateProgress(UpdateStage.READY, 100, known = true), a.progress)
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ru.rentezo.app.fileprovider", install.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, File(app.filesDir, "updates/${install.data!!.lastPathSegment}").readBytes())

        // Next start: the same downloaded version is offered again but not installed by itself.
        val b = launch()
        until("проверка при втором старте") { b.latest?.versionCode == 34 }
        assertEquals(UpdateStage.READY, b.progress.stage)
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @Test
    fun aboutChecksByHand() {
        serve(33)
        val a = launch()
        until("проверка при старте") { a.latest != null }
        a.setContent { AboutScreen(onCheckUpdates = { a.updates.checkAndOffer(force = true) }) }
        compose.onNodeWithText("Проверить обновления").performClick()
        until("тост «последняя»") { ShadowToast.getTextOfLatestToast() == "Установлена последняя версия" }

        server!!.stop(); server = null
        compose.onNodeWithText("Проверить обновления").performClick()
        until("тост о провале") {
            ShadowToast.getTextOfLatestToast() == "Не удалось проверить обновления — нет связи с сайтом"
        }
        // FAILED gives the installed version, so Home has nothing to offer.
        assertEquals(33, a.latest!!.versionCode)
    }

    @Test
    fun unfinishedDownloadIsResumedAfterRestart() {
        // The stand-in is down: the download fails, and what to fetch stays saved.
        val latest = Updater.Latest(34, "1.0.34", "https://download.app-cdn.example/apk/app-34.apk")
        UpdateDownloads.start(app, latest)
        until("провал закачки") { UpdateDownloads.progress.value.stage == UpdateStage.FAILED }
        // As if the previous process had stopped after 100 000 bytes (zeros, to tell them apart).
        val partial = File(app.filesDir, "updates/update-34.apk").apply { writeBytes(ByteArray(100_000)) }

        serve(34)
        UpdateDownloads.resume(app)
        until("READY") { UpdateDownloads.progress.value.stage == UpdateStage.READY }
        // Only the rest came through Range and was appended.
        assertArrayEquals(ByteArray(100_000) + apk.copyOfRange(100_000, apk.size), partial.readBytes())
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals("Обновление готово к установке",
            shadowOf(nm).allNotifications.single().extras.getString("android.title"))
    }
}
