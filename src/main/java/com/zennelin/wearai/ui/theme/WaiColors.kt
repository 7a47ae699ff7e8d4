package com.zennelin.wearai.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 应用配色，经 [WaiTheme] 映射到 M3 ColorScheme。
 */
object WaiColors {
    val Background = Color(0xFF000000)
    val SurfaceCard = Color(0x3FFFFFFF)
    val SurfacePressed = Color(0x5FFFFFFF)
    val Separator = Color(0x1FFFFFFF)
    val SeparatorEdge = Color(0x05FFFFFF)
    // 强调色
    val Accent = Color(0xFF5E83E1)
    val AccentLight = Color(0xFF8AABF6)
    val AccentDark = Color(0xFF3C5DB3)
    // 灰 / 状态
    val TextPrimary = Color(0xFFDDDDDD)
    val TextSecondary = Color(0xB3DDDDDD)        // 70% 透明度
    val TextHint = Color(0x80DDDDDD)             // 50% 透明度
    val Scrim = Color(0xB2000000)
    val Danger = Color(0xFFE13026)
    val Success = Color(0xFF75D99E)
    val Warning = Color(0xFFFF9743)
    // 透明度变体
    val Accent20 = Color(0x335E83E1)
    val Accent10 = Color(0x1A5E83E1)
    val Danger20 = Color(0x33E13026)
    val Warning20 = Color(0x33FF9743)
}
