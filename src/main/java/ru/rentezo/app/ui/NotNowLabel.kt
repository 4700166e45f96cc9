/*
 * Draws the "Не сейчас" label for a button row. ComposableSingletonsHomeScreen holds it once as
 * notNowLabel under key 54478326, and the trace start below repeats that key, so the two must be
 * kept equal.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.layout.RowScope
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
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

/**
 * Label content for a TextButton reading "Не сейчас". It shares the RowScope skip rule with
 * TurnOnAnywayLabel, CancelLabel and ReliableModeLabel.
 */
internal object NotNowLabel : Lambda<Unit>(3),
    Function3<RowScope, Composer, Int, Unit> {
  public override fun invoke(
    scope: RowScope,
    composer: Composer,
    `$changed`: Int,
  ) {
    // With $changed = 0b10000, the mask 0b1010001 leaves 0b10000, so a skipping composer jumps
    // past the label. If bit 0 or bit 6 is set, the comparison fails and the label is drawn.
    if (`$changed` and 0b1010001 != 0b10000 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(54478326, `$changed`, -1,
            "ru.rentezo.app.ui.ComposableSingletons\$HomeScreenKt.lambda-8.<anonymous> (HomeScreen.kt:601)")
      }
      (@Composable {
      // The enclosing lambda is invoked with 0 as its change flags. Its style comes from
      // LocalTextStyle.current, so any unspecified colour or size takes the ambient value.
      Text(
          text = "Не сейчас",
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
      // This ends the trace event only when tracing is in progress, which mirrors the guarded
      // start above.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    else  {
      // This is reached only when the masked flags matched and the composer was skipping, so the
      // label stays as it was last composed.
      composer.skipToGroupEnd()
    }
  }
}
