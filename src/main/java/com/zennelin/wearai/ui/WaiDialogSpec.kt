package com.zennelin.wearai.ui

/** 自绘确认对话框 spec。 */
data class WaiDialogSpec(
    val title: String,
    val message: String,
    val primaryLabel: String = "知道了",
    val onPrimary: () -> Unit = {},
    val secondaryLabel: String? = null,
    val onSecondary: (() -> Unit)? = null,
)
