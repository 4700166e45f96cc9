/*
 * Builds the app's Material 3 theme from fixed light and dark colour schemes and an enlarged type
 * scale. RenteZoTheme picks the scheme from the system dark-mode setting and wraps content in
 * MaterialTheme with that typography. MinTouch exposes a 56 dp minimum touch-target size for other
 * UI code to apply.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Teal = Color(0xFF00696D)
private val TealLight = Color(0xFF6FF6FC)
private val Warn = Color(0xFF8B5000)
private val WarnLight = Color(0xFFFFB870)
private val Danger = Color(0xFFBA1A1A)
private val DangerLight = Color(0xFFFFB4AB)

/**
 * Only primary, onPrimary, secondary and error are set here; every other colour role keeps the
 * Material 3 light defaults.
 */
private val LightColors = lightColorScheme(primary = Teal, onPrimary = Color.White, secondary = Warn, error = Danger)
/**
 * The pale variants fill the accent roles here, and onPrimary is a dark tone so content drawn over
 * the pale primary contrasts with it.
 */
private val DarkColors = darkColorScheme(primary = TealLight, onPrimary = Color(0xFF00363A), secondary = WarnLight, error = DangerLight)

/** Крупная читаемая типографика. */
private val BigTypography = Typography(
    displaySmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 40.sp, lineHeight = 48.sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 30.sp, lineHeight = 38.sp),
    headlineSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 26.sp, lineHeight = 34.sp),
    titleLarge = TextStyle(fontWeight = FontWeight.Medium, fontSize = 24.sp, lineHeight = 32.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 20.sp, lineHeight = 28.sp),
    bodyLarge = TextStyle(fontSize = 19.sp, lineHeight = 28.sp),
    bodyMedium = TextStyle(fontSize = 17.sp, lineHeight = 26.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.Medium, fontSize = 18.sp, lineHeight = 24.sp),
)

/** Минимальный размер цели касания. */
internal val MinTouch = 56.dp

@Composable
fun RenteZoTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change in the system setting recomposes
    // content with the other scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        typography = BigTypography,
        content = content,
    )
}
