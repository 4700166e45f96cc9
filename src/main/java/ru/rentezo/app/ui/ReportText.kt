/*
 * Shows a report string fixed at construction as body-medium text, called with a column's scope.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The device-report text block's body. */
internal class ReportText(private val text: String) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The string is captured in the constructor, so showing a changed report needs a new
        // instance; padding is 12 dp on every side.
        Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(12.dp))
    }
}
