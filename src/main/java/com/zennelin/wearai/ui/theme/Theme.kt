package com.zennelin.wearai.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.ColorScheme
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Shapes

/**
 * The accent family fills primary, secondary and tertiary alike, so these roles differ only by
 * shade, and every Dim and Container slot shares AccentDark. Text is black on accent fills and
 * white on error.
 */
private val WaiColorScheme = ColorScheme(
    // primary
    primary = WaiColors.Accent,
    primaryDim = WaiColors.AccentDark,
    primaryContainer = WaiColors.AccentDark,
    onPrimary = Color.Black,
    onPrimaryContainer = WaiColors.TextPrimary,
    // secondary
    secondary = WaiColors.AccentLight,
    secondaryDim = WaiColors.AccentDark,
    secondaryContainer = WaiColors.AccentDark,
    onSecondary = Color.Black,
    onSecondaryContainer = WaiColors.TextPrimary,
    // tertiary
    tertiary = WaiColors.AccentLight,
    tertiaryDim = WaiColors.AccentDark,
    tertiaryContainer = WaiColors.AccentDark,
    onTertiary = Color.Black,
    onTertiaryContainer = WaiColors.TextPrimary,
    // surface
    surfaceContainerLow = WaiColors.SurfaceCard,
    surfaceContainer = WaiColors.SurfaceCard,
    surfaceContainerHigh = WaiColors.SurfacePressed,
    onSurface = WaiColors.TextPrimary,
    onSurfaceVariant = WaiColors.TextSecondary,
    outline = WaiColors.Separator,
    outlineVariant = WaiColors.SeparatorEdge,
    // background
    background = WaiColors.Background,
    onBackground = WaiColors.TextPrimary,
    // error
    error = WaiColors.Danger,
    errorDim = WaiColors.Danger,
    errorContainer = WaiColors.Danger20,
    onError = Color.White,
    onErrorContainer = WaiColors.TextPrimary,
)

/**
 * Medium and large reuse WaiShape.card and WaiShape.dialog, so M3 components get the same corners
 * as the app's own cards and dialogs.
 */
private val WaiShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = WaiShape.card,
    large = WaiShape.dialog,
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * 应用主题：以 [WaiColorScheme] 与 [WaiShapes] 套用 Wear Material 3 主题。
 */
@Composable
fun WaiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = WaiColorScheme,
        shapes = WaiShapes,
        content = content,
    )
}
