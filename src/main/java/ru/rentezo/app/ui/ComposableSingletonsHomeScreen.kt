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
 * LambdaN.
 */
object `ComposableSingletons$HomeScreenKt` {
  /**
   * The cast only narrows the returned composable lambda to the receiver-taking arity its call
   * site expects.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1105944079, false, ComposableSingletonsHomeScreenLambda1)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(109489768, false, ComposableSingletonsHomeScreenLambda2)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1176361501, false, ComposableSingletonsHomeScreenLambda3)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1393997473, false, ComposableSingletonsHomeScreenLambda4)
          as Function3<RowScope, Composer, Int, Unit>

  /**
   * Lambdas 5 and 6 take no RowScope, so they are two-argument functions.
   */
  internal val lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2129697796, false, ComposableSingletonsHomeScreenLambda5)
          as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1302965339, false, ComposableSingletonsHomeScreenLambda6)
          as Function2<Composer, Int, Unit>

  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-568692311, false, ComposableSingletonsHomeScreenLambda7)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(54478326, false, ComposableSingletonsHomeScreenLambda8)
          as Function3<RowScope, Composer, Int, Unit>
}
