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
 * shade, and every Dim and Container slot shares accentDark. Text is black on accent fills and
 * white on error.
 */
private val WaiColorScheme = ColorScheme(
    // primary
    primary = WaiColors.accent,
    primaryDim = WaiColors.accentDark,
    primaryContainer = WaiColors.accentDark,
    onPrimary = Color.Black,
    onPrimaryContainer = WaiColors.textPrimary,
    // secondary
    secondary = WaiColors.accentLight,
    secondaryDim = WaiColors.accentDark,
    secondaryContainer = WaiColors.accentDark,
    onSecondary = Color.Black,
    onSecondaryContainer = WaiColors.textPrimary,
    // tertiary
    tertiary = WaiColors.accentLight,
    tertiaryDim = WaiColors.accentDark,
    tertiaryContainer = WaiColors.accentDark,
    onTertiary = Color.Black,
    onTertiaryContainer = WaiColors.textPrimary,
    // surface
    surfaceContainerLow = WaiColors.surfaceCard,
    surfaceContainer = WaiColors.surfaceCard,
    surfaceContainerHigh = WaiColors.surfacePressed,
    onSurface = WaiColors.textPrimary,
    onSurfaceVariant = WaiColors.textSecondary,
    outline = WaiColors.separator,
    outlineVariant = WaiColors.separatorEdge,
    // background
    background = WaiColors.background,
    onBackground = WaiColors.textPrimary,
    // error
    error = WaiColors.danger,
    errorDim = WaiColors.danger,
    errorContainer = WaiColors.danger20,
    onError = Color.White,
    onErrorContainer = WaiColors.textPrimary,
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
