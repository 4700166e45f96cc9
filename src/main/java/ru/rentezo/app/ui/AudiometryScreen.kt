/*
 * Runs a hearing test as a four-stage screen: intro, room-noise measurement, tone presentations
 * and result. AudiometrySession picks each presentation and collects the answers. TonePlayer plays
 * each presentation on a background dispatcher while the amplifier output is muted, and the answer
 * buttons stay disabled until playback returns. When the session has no more presentations, finish
 * turns the answers and the measured noise level into a Hearing result and stores it as a new
 * profile. Leaving the screen stops any tone and restores the amplifier's pause state from the
 * published state.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentezo.app.audio.HearingEngine
import ru.rentezo.app.audiometry.AudiometrySession
import ru.rentezo.app.audiometry.RoomNoise
import ru.rentezo.app.audiometry.TonePlayer
import ru.rentezo.app.data.Profile
import ru.rentezo.app.data.ProfileStore
import ru.rentezo.app.fitting.Ear
import ru.rentezo.app.fitting.Hearing
import ru.rentezo.app.safety.Consent

/**
 * Тест слуха: вступление → замер шума в комнате → тоны по ушам с ответами «слышу / не слышу» →
 * результат. Результат сохраняется в профиль (формула остаётся прежней).
 */
@Composable
fun AudiometryScreen(onDone: () -> Unit) {
    // Captured by finish, which both reads and writes the stored profile through it.
    val ctx = LocalContext.current
    // Итоги фоновой работы пишутся в состояние на главном потоке, какой бы диспетчер ни дала
    // композиция.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // Remembered so the answers recorded so far survive the recompositions that happen after each
    // presentation.
    val session = remember { AudiometrySession() }
    // One player for the whole screen, so onDispose can stop the same instance that may still be
    // playing.
    val player = remember { TonePlayer() }
    var stage by remember { mutableStateOf(Stage.INTRO) }
    // null — замер ещё идёт.
    var noise by remember { mutableStateOf<Float?>(null) }
    // Звучит посылка; каждая смена перерисовывает экран с новым ухом и прогрессом.
    var playing by remember { mutableStateOf(false) }
    // DONE is only reached through finish, which replaces this empty default before switching the
    // stage.
    var result by remember { mutableStateOf(Hearing()) }

    // Уход с экрана обрывает посылку и снимает глушение теста: выход усилителя остаётся
    // заглушённым, только если его поставил на паузу сам пользователь.
    DisposableEffect(Unit) {
        // Runs when the screen leaves composition, whatever stage it is in, including in the
        // middle of a presentation.
        onDispose {
            player.stop()
            // The pause flag is read from the published state rather than kept by this screen, so
            // the user's own pause choice wins over the test's mute.
            HearingEngine.setPaused(HearingEngine.state.value.paused)
        }
    }

    // Замер блокирует поток на полторы секунды — уводим его с главного.
    fun measure() {
        // Cleared first so a repeat measurement shows the progress bar again instead of the
        // previous verdict.
        noise = null
        stage = Stage.NOISE
        // The launched coroutine belongs to the screen's scope, so leaving the screen cancels it
        // and the late result is never written.
        scope.launch { noise = withContext(Dispatchers.IO) { RoomNoise.measure() } }
    }

    fun finish() {
        // By now noise is set: RUNNING is entered only through the continue button, which is shown
        // only after a value arrived. The 0f default just satisfies the nullable type.
        val hearing = session.result(noise ?: 0f)
        // The hearing data and the time come from this test; the formula is read back from the
        // stored profile before the new profile replaces it.
        ProfileStore.save(ctx, Profile(
            hearing = hearing,
            formula = ProfileStore.load(ctx).formula,
            measuredAt = System.currentTimeMillis(),
        ))
        result = hearing
        stage = Stage.DONE
    }

    // Следующая посылка; кнопки ответа доступны, когда она отзвучала.
    fun present() {
        // A null from next() means the session is over, so the test ends here and nothing is
        // played.
        val p = session.next() ?: return finish()
        // Set before launching, so both answer buttons are disabled in the same frame and a second
        // tap cannot record an answer twice.
        playing = true
        scope.launch {
            // withContext suspends until play returns; the coroutine then resumes on the main
            // dispatcher and re-enables the buttons.
            withContext(Dispatchers.Default) {
                // Усилитель молчит, пока звучат тоны теста.
                HearingEngine.muteNow()
                // p.silent marks the silent check presentations the intro text mentions; an answer
                // is still expected for those.
                player.play(p.frequencyHz, p.levelDb, p.ear, p.silent)
            }
            playing = false
        }
    }

    // Recording comes first, so the answer belongs to the presentation just played before the
    // session is asked for the next one.
    fun answer(heard: Boolean) {
        session.record(heard)
        present()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Тест слуха", style = MaterialTheme.typography.headlineMedium)

        when (stage) {
            Stage.INTRO -> {
                Text("Наденьте наушники и сядьте в тихой комнате. Сначала пару секунд послушаем "
                    + "шум вокруг — помолчите. Затем в правом, потом в левом ухе будут звучать "
                    + "короткие серии из трёх тонов, от громких до едва слышных. После каждой "
                    + "нажмите «Слышу», если уловили хоть что-то, иначе — «Не слышу». "
                    + "Иногда серия беззвучная — это проверка. Усилитель на время теста замолчит.",
                    style = MaterialTheme.typography.bodyLarge)
                Button(::measure, Modifier.fillMaxWidth().heightIn(min = MinTouch),
                    content = { Text("Начать") })
            }
            Stage.NOISE -> {
                val n = noise
                if (n == null) {
                    Text("Слушаем тишину в комнате…", style = MaterialTheme.typography.bodyLarge)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Leaves the Column content early: while noise is null only the waiting text
                    // and progress bar are composed.
                    return@Column
                }
                // Ниже NOISY — просто идём дальше; выше — предупреждаем, выше TOO_LOUD — отговариваем.
                Text(when {
                    n >= RoomNoise.TOO_LOUD -> "Слишком шумно для теста: пороги получатся заметно " +
                        "хуже настоящих. Не советуем продолжать — найдите тихое место и замерьте снова."
                    n >= RoomNoise.NOISY -> "В комнате шумновато — тихие тоны может быть не слышно. " +
                        "Лучше найти место потише."
                    else -> "В комнате тихо, можно начинать."
                }, style = MaterialTheme.typography.bodyLarge)
                // Below NOISY the user is only offered to continue; at NOISY and above a new
                // measurement can be taken.
                if (n >= RoomNoise.NOISY) {
                    OutlinedButton(::measure, Modifier.fillMaxWidth().heightIn(min = MinTouch),
                        content = { Text("Замерить снова") })
                }
                // The stage is switched before present, so present can still move on to DONE at
                // once if the session has nothing to play.
                Button({ stage = Stage.RUNNING; present() },
                    Modifier.fillMaxWidth().heightIn(min = MinTouch),
                    content = { Text(if (n >= RoomNoise.TOO_LOUD) "Всё равно продолжить" else "Продолжить") })
            }
            Stage.RUNNING -> {
                Text(if (session.currentEar == Ear.RIGHT) "Правое ухо" else "Левое ухо", style = MaterialTheme.typography.titleLarge)
                val progress = session.progress
                // The progress value is passed as a lambda, read when the indicator draws.
                LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
                Text(if (playing) "Слушайте…" else "Слышали тон?", style = MaterialTheme.typography.bodyLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button({ answer(true) }, Modifier.weight(1f).heightIn(min = MinTouch),
                        enabled = !playing, content = { Text("Слышу") })
                    OutlinedButton({ answer(false) }, Modifier.weight(1f).heightIn(min = MinTouch),
                        enabled = !playing, content = { Text("Не слышу") })
                }
            }
            Stage.DONE -> {
                AudiogramView(result)
                Text("Правое ухо: ${result.right.severity()}, ${result.right.shape()}.",
                    style = MaterialTheme.typography.bodyLarge)
                Text("Левое ухо: ${result.left.severity()}, ${result.left.shape()}.",
                    style = MaterialTheme.typography.bodyLarge)
                // reliability is scaled to percent and rounded, for example 0.875 becomes 87.5 and
                // prints as "88%".
                Text("Надёжность ответов: %.0f%%. Оценка ориентировочная, это не диагноз."
                    .format(session.reliability() * 100), style = MaterialTheme.typography.bodyMedium)
                // The doctor card appears only when the result flags the two ears as differing.
                if (result.asymmetrySuspicious) {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                        Text("Уши слышат заметно по-разному. Покажитесь врачу (ЛОР, сурдолог), "
                            + "особенно если:\n" + Consent.redFlags.joinToString("\n") { "• $it" },
                            Modifier.padding(16.dp), style = MaterialTheme.typography.bodyLarge)
                    }
                }
                Button(onDone, Modifier.fillMaxWidth().heightIn(min = MinTouch),
                    content = { Text("Готово") })
            }
        }
    }
}
