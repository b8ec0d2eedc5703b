/*
 * Picks a Material 3 color scheme from the system dark-mode setting and applies it to content
 * through MaterialTheme. On Android 12 (API 31) and above it uses dynamic colors built from the
 * current context. Older versions fall back to the fixed green palettes defined here.
 */
package com.caldezo.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Green dark palette used only below Android 12; color roles not set here keep the darkColorScheme
 * defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF81C784),
    onPrimary = Color.Black,
    secondary = Color(0xFF66BB6A),
    tertiary = Color(0xFF43A047),
    background = Color(0xFF0C100C),
    onBackground = Color(0xFFE8F5E9),
    surface = Color(0xFF141A14),
    onSurface = Color(0xFFE8F5E9),
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF2E7D32),
    onPrimary = Color.White,
    secondary = Color(0xFF4CAF50),
    tertiary = Color(0xFF1B5E20),
    background = Color(0xFFF1F8E9),
    onBackground = Color(0xFF1B5E20),
    surface = Color.White,
    onSurface = Color(0xFF1B5E20),
)

@Composable
fun AbahPlayerTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val context = LocalContext.current
    // Dynamic colors take precedence on Android 12 and later, so DarkColors and LightColors are
    // never used there, in either mode.
    val colors =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (dark) dynamicDarkColorScheme(context)
            else dynamicLightColorScheme(context)
        } else if (dark) DarkColors else LightColors

    MaterialTheme(colorScheme = colors, content = content)
}
