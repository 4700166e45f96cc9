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

/**
 * Title content with no RowScope receiver, so $changed is the second and last parameter.
 */
internal object BluetoothWarningTitle : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  public override fun invoke(composer: Composer, `$changed`: Int) {
    // This mask differs from the RowScope lambdas: 0b1011 compared with 0b10. Bit 0 still forces
    // the body. For example, $changed = 0b11 masks to 0b11, not 0b10, so the body runs even while
    // skipping is allowed.
    if (`$changed` and 0b1011 != 0b10 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-2129697796, `$changed`, -1,
            "ru.rentezo.app.ui.ComposableSingletons\$HomeScreenKt.lambda-5.<anonymous> (HomeScreen.kt:349)")
      }
      // maxLines = Int.MAX_VALUE sets no line cap, so the title wraps onto as many lines as it
      // needs.
      (@Composable {
      Text(
          text = "Через Bluetooth будет плохо",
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
      composer.skipToGroupEnd()
    }
  }
}
