/*
 * Picks the dark or light Material 3 scheme from a ThemeMode and wraps the given content in
 * MaterialTheme with it. Each scheme sets only primary, secondary and tertiary, so every other
 * colour role keeps the library's dark or light default.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.domain.model.ThemeMode

private val DarkColors = darkColorScheme(
    primary = Color(0xFF4DD0C4),
    secondary = Color(0xFF80CBC4),
    tertiary = Color(0xFFFFB74D)
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF00796B),
    secondary = Color(0xFF00897B),
    tertiary = Color(0xFFEF6C00)
)

@Composable
fun MyApplicationTheme(
    themeMode: ThemeMode,
    content: @Composable () -> Unit
) {
    // SYSTEM reads the device setting while composing, so it follows that setting; LIGHT and DARK
    // ignore it.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
