/*
 * Holds the app's ARGB palette; WaiTheme maps part of it into the Wear Material 3 ColorScheme,
 * while success, warning, textHint, scrim, accent10, accent20 and warning20 get no slot there.
 */
package com.zennelin.wearai.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 应用配色，经 [WaiTheme] 映射到 M3 ColorScheme。
 */
object WaiColors {
    val background = Color(0xFF000000)
    val surfaceCard = Color(0x3FFFFFFF)
    val surfacePressed = Color(0x5FFFFFFF)
    val separator = Color(0x1FFFFFFF)
    val separatorEdge = Color(0x05FFFFFF)
    // 强调色
    val accent = Color(0xFF5E83E1)
    val accentLight = Color(0xFF8AABF6)
    val accentDark = Color(0xFF3C5DB3)
    // 灰 / 状态
    val textPrimary = Color(0xFFDDDDDD)
    val textSecondary = Color(0xB3DDDDDD)        // 70% 透明度
    val textHint = Color(0x80DDDDDD)             // 50% 透明度
    val scrim = Color(0xB2000000)
    val danger = Color(0xFFE13026)
    val success = Color(0xFF75D99E)
    val warning = Color(0xFFFF9743)
    // 透明度变体
    val accent20 = Color(0x335E83E1)
    /**
     * Alpha 0x1A is 26/255, about 10%, over accent's RGB; the 20 variants use 0x33, 51/255.
     */
    val accent10 = Color(0x1A5E83E1)
    val danger20 = Color(0x33E13026)
    val warning20 = Color(0x33FF9743)
}
