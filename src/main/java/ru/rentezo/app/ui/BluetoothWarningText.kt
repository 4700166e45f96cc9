/*
 * Draws the two-paragraph Bluetooth latency warning as one Text in the ambient text style.
 * ComposableSingletonsHomeScreen holds a single instance of this object under key 1302965339, and
 * the trace start below uses the same key. Callers pass only a Composer and change flags, because
 * this content needs no RowScope.
 */
package ru.rentezo.app.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal object BluetoothWarningText : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  public override fun invoke(composer: Composer, `$changed`: Int) {
    // The body is skipped only when the masked flags equal 0b10 and the composer allows skipping.
    // With $changed = 0b11, the mask leaves 0b11, so the text is drawn again.
    if (`$changed` and 0b1011 != 0b10 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1302965339, `$changed`, -1,
            "ru.rentezo.app.ui.ComposableSingletons\$HomeScreenKt.lambda-6.<anonymous> (HomeScreen.kt:351)")
      }
      (@Composable {
      // trimMargin removes each line's indent up to and including the bar, and it drops the blank
      // first and last lines. The bare bar line therefore becomes the empty line between the two
      // paragraphs.
      Text(
          text = """
          |Bluetooth-наушники запаздывают примерно на 0,2 секунды. Собственный голос будет звучать с эхом, а губы собеседника — расходиться со звуком. Для разговора это не годится; для телевизора — терпимо.
          |
          |Лучше подключить проводные наушники.
          """.trimMargin(),
          modifier = Modifier,
          color = Color.Unspecified,
          fontSize = TextUnit.Unspecified,
          fontStyle = null,
          fontWeight = null,
          fontFamily = null,
          letterSpacing = TextUnit.Unspecified,
          textDecoration = null,
          textAlign = null,
          lineHeight = TextUnit.Unspecified,
          overflow = TextOverflow.Clip,
          softWrap = true,
          maxLines = Int.MAX_VALUE,
          minLines = 1,
          onTextLayout = null,
          style = LocalTextStyle.current,
          )
      } as Function2<Composer, Int, Unit>).invoke(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    else  {
      // This runs when nothing changed and the composer is skipping, so the text from the previous
      // pass stays as it is.
      composer.skipToGroupEnd()
    }
  }
}
