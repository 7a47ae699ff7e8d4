/*
 * Holds fixed rounded-corner shapes as a shared singleton, one per kind of surface, all with dp
 * radii; chat bubbles come in an even form and two mirrored forms.
 */
package com.zennelin.wearai.ui.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object WaiShape {
    val card: CornerBasedShape = RoundedCornerShape(20.dp)
    val cardSmall: CornerBasedShape = RoundedCornerShape(16.dp)
    val bubble: CornerBasedShape = RoundedCornerShape(18.dp)
    /** AI bubbles get a tight bottom-start corner; user bubbles a tight bottom-end one. */
    val bubbleAi: CornerBasedShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 6.dp)
    val bubbleUser: CornerBasedShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 6.dp, bottomStart = 18.dp)
    val dialog: CornerBasedShape = RoundedCornerShape(24.dp)
    val input: CornerBasedShape = RoundedCornerShape(14.dp)
    /**
     * Rounded corners are capped at half the shorter side, so a 28 dp radius gives pill ends on
     * any button up to 56 dp tall.
     */
    val button: CornerBasedShape = RoundedCornerShape(28.dp)
}
