package com.zennelin.wearai

/** 全屏键盘遮罩输入的 spec：由 WearAiState 打开，KeyboardPage 渲染，确认时回调 [onConfirm]。 */
data class KeyboardOverlay(
    val title: String,
    val placeholder: String,
    val initialText: String = "",
    val maxLength: Int,
    val multiline: Boolean,
    val confirmLabel: String,
    val onConfirm: (String) -> Unit,
)
