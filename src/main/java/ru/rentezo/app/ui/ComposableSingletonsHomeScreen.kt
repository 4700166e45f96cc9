@file:Suppress("FunctionName")

package ru.rentezo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Holds one shared instance for each fixed piece of home-screen content. Every recomposition
 * therefore passes the same object, so callers can skip content that did not change. Each first
 * argument is the group key, and it must equal the key passed to traceEventStart in the matching
 * label object.
 */
object ComposableSingletonsHomeScreen {
  /**
   * The cast only narrows the returned composable lambda to the receiver-taking arity its call
   * site expects.
   */
  internal val turnOnLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1105944079, false, TurnOnLabel)
          as Function3<RowScope, Composer, Int, Unit>

  internal val turnOffLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(109489768, false, TurnOffLabel)
          as Function3<RowScope, Composer, Int, Unit>

  internal val turnOnAnywayLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1176361501, false, TurnOnAnywayLabel)
          as Function3<RowScope, Composer, Int, Unit>

  internal val cancelLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1393997473, false, CancelLabel)
          as Function3<RowScope, Composer, Int, Unit>

  /**
   * The Bluetooth warning title and text take no RowScope, so they are two-argument functions.
   */
  internal val bluetoothWarningTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2129697796, false, BluetoothWarningTitle)
          as Function2<Composer, Int, Unit>

  internal val bluetoothWarningText: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1302965339, false, BluetoothWarningText)
          as Function2<Composer, Int, Unit>

  internal val reliableModeLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-568692311, false, ReliableModeLabel)
          as Function3<RowScope, Composer, Int, Unit>

  internal val notNowLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(54478326, false, NotNowLabel)
          as Function3<RowScope, Composer, Int, Unit>
}
