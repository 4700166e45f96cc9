/*
 * Supplies the row content of the main button as the single text "Выключить", held in one shared
 * object. On each call it checks the change bits and the composer's skipping flag. It then either
 * composes the Text, wrapped in trace events when tracing is on, or jumps past the group.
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
 * Label content for the filled main Button reading "Выключить". It follows the same skip rule as
 * ReliableModeLabel.
 */
internal object TurnOffLabel : Lambda<Unit>(3),
    Function3<RowScope, Composer, Int, Unit> {
  public override fun invoke(
    scope: RowScope,
    composer: Composer,
    `$changed`: Int,
  ) {
    if (`$changed` and 0b1010001 != 0b10000 || !composer.skipping) {
      if (isTraceInProgress()) {
        // The trace section is opened only while a trace is running, so outside tracing the body
        // costs just the Text call.
        traceEventStart(109489768, `$changed`, -1,
            "ru.rentezo.app.ui.ComposableSingletons\$HomeScreenKt.lambda-2.<anonymous> (HomeScreen.kt:336)")
      }
      (@Composable {
      // LocalTextStyle.current is read inside the button's content, so the label picks up the text
      // style the button provides.
      Text(
          text = "Выключить",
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
      // The Text composed on an earlier pass stays in the slot table, so "Выключить" remains on
      // screen without running Text again.
      composer.skipToGroupEnd()
    }
  }
}
