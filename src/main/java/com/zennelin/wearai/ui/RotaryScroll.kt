/*
 * Applies one crown delta in a single scroll session via rotaryScrollBy.
 */
package com.zennelin.wearai.ui

import androidx.compose.foundation.gestures.ScrollableState
import kotlinx.coroutines.CoroutineScope

/** 以一次 [ScrollableState.scroll] 按表冠 delta 滚动，滚动失败时忽略。 */
internal suspend fun CoroutineScope.rotaryScroll(scrollable: ScrollableState, delta: Float) {
    // Any thrown failure is discarded.
    runCatching { scrollable.scroll { rotaryScrollBy(delta) } }
}
