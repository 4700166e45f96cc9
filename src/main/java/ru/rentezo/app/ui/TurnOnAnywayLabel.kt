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
 * Label content for a TextButton reading "Всё равно включить". It holds no state, so one object
 * serves every call.
 */
internal object TurnOnAnywayLabel : Lambda<Unit>(3),
    Function3<RowScope, Composer, Int, Unit> {
  public override fun invoke(
    scope: RowScope,
    composer: Composer,
    `$changed`: Int,
  ) {
    // The body runs unless the masked $changed bits equal 0b10000 and the composer allows
    // skipping. Bit 0 forces a run: with $changed = 0b1 the masked value is 0b1, never 0b10000.
    if (`$changed` and 0b1010001 != 0b10000 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1176361501, `$changed`, -1,
            "ru.rentezo.app.ui.ComposableSingletons\$HomeScreenKt.lambda-3.<anonymous> (HomeScreen.kt:364)")
      }
      (@Composable {
      Text(
          text = "Всё равно включить",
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
      // A skip must still advance past this group, or the slot table falls out of step.
      composer.skipToGroupEnd()
    }
  }
}
