/*
 * Hosts the whole app in one activity. On creation it builds an update controller when the build
 * flag allows one, attaches it and runs a first check. The controller's callbacks write the
 * offered release and install progress into Compose state, which the root composable passes down
 * to the screens. The root shows the screen on top of a navigation stack, keeps Home behind the
 * microphone permission and re-reads the audio route when devices change. Permission requests go
 * through one launcher that runs a stored continuation once, and the controller is released in
 * onDestroy.
 */
package ru.rentezo.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.rentezo.app.audio.HearingEngine
import ru.rentezo.app.safety.Consent
import ru.rentezo.app.ui.AboutScreen
import ru.rentezo.app.ui.AudiometryScreen
import ru.rentezo.app.ui.DiagnosticsScreen
import ru.rentezo.app.ui.FittingScreen
import ru.rentezo.app.ui.HomeScreen
import ru.rentezo.app.ui.OnboardingScreen
import ru.rentezo.app.ui.RenteZoTheme
import ru.rentezo.app.ui.Screen
import ru.rentezo.app.ui.MinTouch
import ru.rentezo.app.ui.rememberNavStack
import ru.rentezo.app.update.UpdateController
import ru.rentezo.app.update.UpdateProgress
import ru.rentezo.app.update.Updater

/**
 * Единственная Activity: тема, запрос разрешений и контроллер обновлений вокруг [RenteZoApp].
 */
class MainActivity : ComponentActivity() {
    /**
     * These are Compose state, so an assignment from the controller callbacks recomposes every
     * screen that reads latest or progress.
     */
    private var latest by mutableStateOf<Updater.Latest?>(null)
    private var progress by mutableStateOf(UpdateProgress())
    /**
     * Kept only so onDestroy can release the controller; it stays null when the build has no
     * updater.
     */
    private var updates: UpdateController? = null
    /**
     * Holds one pending continuation; a second request made before the result arrives replaces the
     * first.
     */
    private var afterPermissions: (() -> Unit)? = null

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * activity result API requires.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Runs whatever the user chose; the continuation re-checks the permission itself. Clearing
        // it afterwards keeps a later result from running it again.
        afterPermissions?.invoke()
        afterPermissions = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The controller is attached before its first checkAndOffer; when HAS_UPDATER is false, no
        // controller exists at all.
        val controller = if (BuildConfig.HAS_UPDATER) {
            UpdateController(this, onOffer = { latest = it }, onStage = { progress = it }).also {
                it.attach()
                it.checkAndOffer()
            }
        } else null
        updates = controller
        setContent {
            RenteZoTheme {
                RenteZoApp(
                    onRequestPermissions = ::requestPermissions,
                    latest = latest,
                    progress = progress,
                    onInstallUpdate = { controller?.start(it) },
                    onCheckUpdates = { controller?.checkAndOffer(force = true) },
                )
            }
        }
    }

    /** Микрофон (и уведомления, где они требуют разрешения), затем [then]. */
    private fun requestPermissions(then: () -> Unit) {
        afterPermissions = then
        // RECORD_AUDIO is always requested; POST_NOTIFICATIONS is added only from API 33, where it
        // is a runtime permission. On API 32 the array has one entry, and on API 34 it has two.
        val asked = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (Build.VERSION.SDK_INT >= 33) asked += Manifest.permission.POST_NOTIFICATIONS
        permissions.launch(asked.toTypedArray())
    }

    override fun onDestroy() {
        // Released before super.onDestroy, while the activity is still valid.
        updates?.release()
        super.onDestroy()
    }
}

/**
 * Корень приложения: показывает экран с вершины стека навигации, следит за разрешением
 * на микрофон и перечитывает маршрут звука при смене аудиоустройств.
 */
@Composable
internal fun RenteZoApp(
    onRequestPermissions: (() -> Unit) -> Unit,
    latest: Updater.Latest?,
    progress: UpdateProgress,
    onInstallUpdate: (Updater.Latest) -> Unit,
    onCheckUpdates: () -> Unit,
) {
    val context = LocalContext.current
    // Collected with the lifecycle, so engine updates stop reaching the UI while the activity is
    // below STARTED.
    val state by HearingEngine.state.collectAsStateWithLifecycle()

    // Старт: показываем онбординг, если согласие ещё не дано; иначе сразу «Главная».
    val stack = rememberNavStack(
        initial = if (Consent.accepted) Screen.Home else Screen.Onboarding,
    )

    // RECORD_AUDIO получен? Источник звука для обработки — микрофон, без него усилителю
    // нечего обрабатывать. Отслеживаем как state, чтобы экран перерисовался после диалога.
    var micGranted by remember {
        // Read once on first composition; after that it changes only through askMic.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }

    // При подключении/отключении устройств (провода, BT) перечитываем маршрут звука.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the callback is registered once and unregistered when RenteZoApp
        // leaves composition.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                HearingEngine.refreshRoute(context)
            }
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                HearingEngine.refreshRoute(context)
            }
        }
        // The main-looper handler runs refreshRoute on the main thread. On registration the
        // platform also reports the devices already connected, so the route is read once at start
        // as well.
        am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
        onDispose { am.unregisterAudioDeviceCallback(cb) }
    }

    // Запросить разрешения и перечитать доступ к микрофону после диалога.
    fun askMic() = onRequestPermissions {
        // Reads the real permission state instead of the result map, so a denial leaves micGranted
        // false.
        micGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    // Тело — экран с вершины стека навигации.
    when (stack.current) {
        // Consent is stored first, then the dialog is launched, and the stack moves to Home while
        // the dialog is still open. Home therefore shows NeedMicrophone until the result updates
        // micGranted.
        Screen.Onboarding -> {
            OnboardingScreen(onStart = {
                Consent.accept()
                askMic()
                stack.reset(Screen.Home)
            })
        }
        Screen.Home -> {
            // Only Home is gated on the microphone; the other screens render without it.
            if (micGranted) {
                HomeScreen(
                    state = state,
                    onSettings = { stack.push(Screen.Fitting) },
                    onDiagnostics = { stack.push(Screen.Diagnostics) },
                    onAbout = { stack.push(Screen.About) },
                    latest = latest,
                    progress = progress,
                    onInstallUpdate = onInstallUpdate,
                )
            } else {
                NeedMicrophone(onAsk = ::askMic)
            }
        }
        Screen.Fitting -> {
            FittingScreen(onOpenTest = { stack.push(Screen.Audiometry) })
        }
        Screen.Audiometry -> {
            // When the test finishes, the engine gets parameters rebuilt from Prefs before the
            // stack returns to Fitting.
            AudiometryScreen(onDone = {
                // Применяем параметры, собранные из сохранённых настроек.
                HearingEngine.setParams(Prefs.buildParams())
                stack.pop() // обратно на фиттинг
            })
        }
        // No navigation callback is passed to this screen.
        Screen.Diagnostics -> DiagnosticsScreen(state = state)
        Screen.About -> {
            AboutScreen(onCheckUpdates = onCheckUpdates, updateStage = progress.stage)
        }
    }
}

/**
 * Fallback for Home when RECORD_AUDIO is missing; the button reruns askMic, so the dialog can be
 * asked for again, and its height is at least MinTouch.
 */
@Composable
private fun NeedMicrophone(onAsk: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Нужен доступ к микрофону", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Усилитель берёт звук с микрофона телефона. Без этого разрешения он не сможет " +
                "ничего услышать. Звук никуда не передаётся и не записывается.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Button(
            onClick = onAsk,
            modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
        ) { Text("Дать доступ к микрофону") }
    }
}
