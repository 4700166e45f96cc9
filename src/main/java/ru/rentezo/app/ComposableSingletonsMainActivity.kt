/*
 * Holds a composable button-content lambda in a singleton object, so every use shares one
 * instance.
 */
package ru.rentezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
    // Button content: "Allow" label
    internal val allowLabel: @Composable RowScope.() -> Unit = {
        Text("Разрешить")
    }
}
