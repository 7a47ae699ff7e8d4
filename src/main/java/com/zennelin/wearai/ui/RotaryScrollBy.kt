package com.zennelin.wearai.ui

import androidx.compose.foundation.gestures.ScrollScope

/**
 * 在滚动作用域内按表冠 delta 滚动；delta 取反后交给 [ScrollScope.scrollBy]。
 */
internal suspend fun ScrollScope.rotaryScrollBy(delta: Float) {
    // Sign is flipped, so crown direction runs opposite to scrollBy's positive direction.
    scrollBy(-delta)
}
