package com.zennelin.wearai.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 尺寸常量，单位均为 dp。
 */
object WaiDimen {
    val pagePadding = 22.dp               // 页面内容距边
    val pagePaddingSmall = 14.dp          // 紧凑页面距边
    val listItemPaddingH = 14.dp          // 列表行水平内边距
    val listPaddingTop = 8.dp             // 列表内容区上 padding
    val listPaddingBottom = 20.dp         // 列表内容区下 padding
    val textMargin = 14.dp                // 文字块间距
    val roundButtonLarge = 68.dp          // 大号圆按钮
    val roundButton = 56.dp               // 标准圆按钮
    val roundButtonMini = 40.dp           // 小号圆按钮
    /**
     * This equals roundButtonMini, so the smallest round button exactly fills the minimum touch
     * area. Changing either breaks that match.
     */
    val touchTarget = 40.dp               // 最小触控热区
    val dot = 6.dp                        // 状态点
    val dotSmall = 5.dp                   // 小号状态点
    val dotSpacing = 6.dp
}
