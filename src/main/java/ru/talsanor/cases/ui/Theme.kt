/*
 * Picks one of two fixed Material 3 color schemes from the dark-theme flag and wraps the content
 * in a MaterialTheme with those colors, four corner sizes and default typography. Outside edit
 * mode it also runs after each composition. It finds the hosting activity through the view's
 * context chain, paints that window's background with the scheme's background color and sets the
 * status and navigation bar icon contrast to match.
 */
package ru.talsanor.cases.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * Light scheme; any role not listed here keeps the lightColorScheme default.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF18538F),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFDCEBFC),
    onPrimaryContainer = Color(0xFF12365B),
    secondary = Color(0xFF52657D),
    secondaryContainer = Color(0xFFE6EDF6),
    onSecondaryContainer = Color(0xFF233A55),
    error = Color(0xFFAF2525),
    background = Color(0xFFF5F7FA),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1B2737),
    surfaceVariant = Color(0xFFEDF1F6),
    onSurfaceVariant = Color(0xFF536276),
    surfaceTint = Color(0xFF18538F),
    outline = Color(0xFF7E8B9C),
    outlineVariant = Color(0xFFD5DDE7),
    surfaceDim = Color(0xFFE1E6EE),
    surfaceBright = Color(0xFFFAFCFF),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF1F5FA),
    surfaceContainer = Color(0xFFEDF2F7),
    surfaceContainerHigh = Color(0xFFE7EDF5),
    surfaceContainerHighest = Color(0xFFDFE7F1),
)

/**
 * Dark counterpart, where surfaceDim equals background; unlisted roles fall back to
 * darkColorScheme defaults.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFB4D2FF),
    onPrimary = Color(0xFF15375E),
    primaryContainer = Color(0xFF23466F),
    onPrimaryContainer = Color(0xFFDDEBFF),
    secondary = Color(0xFFBBCADD),
    secondaryContainer = Color(0xFF334357),
    onSecondaryContainer = Color(0xFFDDE8F6),
    error = Color(0xFFFFB4AC),
    background = Color(0xFF111820),
    surface = Color(0xFF1A232F),
    onSurface = Color(0xFFEDF2F9),
    surfaceVariant = Color(0xFF273545),
    onSurfaceVariant = Color(0xFFBECBDC),
    surfaceTint = Color(0xFFB4D2FF),
    outline = Color(0xFF8999AD),
    outlineVariant = Color(0xFF3B4D61),
    surfaceDim = Color(0xFF111820),
    surfaceBright = Color(0xFF35414F),
    surfaceContainerLowest = Color(0xFF0D141D),
    surfaceContainerLow = Color(0xFF16212D),
    surfaceContainer = Color(0xFF1C2835),
    surfaceContainerHigh = Color(0xFF253342),
    surfaceContainerHighest = Color(0xFF303E50),
)

@Composable
fun TalsanorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) Dark else Light
    val view = LocalView.current
    // Edit mode is the layout preview, which has no real activity window to change.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the window follows the scheme
        // again whenever darkTheme changes.
        SideEffect {
            // Walk up a bounded number of context wrappers to find the hosting activity.
            var context: Context = view.context
            // At most 16 steps; if no activity is found within them, the window is left untouched.
            repeat(16) {
                val activity = context as? Activity
                if (activity != null) {
                    // The window background takes the scheme's background color, for example
                    // 0xFFF5F7FA in light mode.
                    activity.window.setBackgroundDrawable(ColorDrawable(colors.background.toArgb()))
                    val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                    // Light bars means dark icons, so this is true for the light scheme and false
                    // for the dark one.
                    controller.isAppearanceLightStatusBars = !darkTheme
                    controller.isAppearanceLightNavigationBars = !darkTheme
                    return@SideEffect
                }
                // Stops when the context is not a wrapper, has a null base, or returns itself as
                // its base, which would otherwise repeat without progress.
                context = (context as? ContextWrapper)?.baseContext?.takeIf { it !== context } ?: return@SideEffect
            }
        }
    }
    // Corners grow from 6 to 16 dp, extraSmall to large; extraLarge and the typography keep
    // Material defaults.
    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(6.dp),
            small = RoundedCornerShape(8.dp),
            medium = RoundedCornerShape(12.dp),
            large = RoundedCornerShape(16.dp),
        ),
        typography = Typography(),
        content = content,
    )
}
