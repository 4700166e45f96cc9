/*
 * Runs two launches of MainActivity under Robolectric with native graphics on a fixed 411×891 dp
 * screen, against local HTTPS update and diagnostics servers. start() writes the update folder,
 * starts both servers, moves the clock on and plugs in headphones before anything launches. show()
 * waits for Compose to settle, prints the text of every semantics node and draws the window to a
 * PNG. The servers are closed in finally, so their listeners go away even if a step fails.
 */
package ru.rentezo.app

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowSystemClock
import ru.rentezo.stubs.DiagServer
import ru.rentezo.stubs.UpdateServer

/**
 * The app's start on this host (README): with the stand-in servers running and wired headphones
 * plugged in, Robolectric creates the real App and MainActivity; each screen's texts are printed
 * and its screenshot saved to target/screens/. First launch → Onboarding → «Начать» (the
 * microphone is granted) → Home; the next launch opens Home. Not part of the test run:
 * `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun start() {
        // The update site serves the installed version; the controller checks after the first minute.
        val site = File("target/start-site").apply { mkdirs() }
        // The bytes of target/resources.ap_ are served as app-33.apk; the file only has to exist
        // for the site to answer downloads.
        File(site, "app-33.apk").writeBytes(File("target/resources.ap_").readBytes())
        // UpdateServer rereads this file on each request, so what it writes here is what
        // /api/latest returns.
        File(site, "latest.properties").writeText("versionCode=33\nversionName=1.0.33\napk=app-33.apk\n")
        val updates = UpdateServer(site)
        val diag = DiagServer()
        // Moving the clock forward two minutes puts the first-minute update check already due when
        // the app starts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        // Wired headphones give Home an output it accepts, so its start button is usable in the
        // screenshots.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()),
        )
        try {
            // use closes the first scenario before the second launch, so the next activity starts
            // fresh while keeping what onboarding saved.
            ActivityScenario.launch(MainActivity::class.java).use { first ->
                show("1-onboarding", first)
                rule.onNodeWithText("Начать").performScrollTo().performClick()
                first.onActivity { a ->
                    val asked = shadowOf(a).lastRequestedPermission
                    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                    // A zero-filled array marks every permission granted, since PERMISSION_GRANTED
                    // is 0.
                    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
                }
                show("2-home", first)
            }
            ActivityScenario.launch(MainActivity::class.java).use { show("3-next-launch", it) }
        } finally {
            diag.close()
            updates.stop()
        }
    }

    private fun show(name: String, scenario: ActivityScenario<MainActivity>) {
        // Waiting for idle first keeps the printed text and the image from catching a
        // half-finished composition.
        rule.waitForIdle()
        // Walks the unmerged tree depth-first, so each child's text is printed on its own line.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        println("=== screen: $name\n" + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        scenario.onActivity { a ->
            val view = a.window.decorView
            // The bitmap matches the decor view's laid-out size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
            // PNG is lossless, so the quality value of 100 has no effect on the saved image.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
    }
}
