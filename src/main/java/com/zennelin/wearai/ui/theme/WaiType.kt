/*
 * Holds shared text sizes in sp, a body line height, one sans-serif family and two weights for
 * callers to combine.
 */
package com.zennelin.wearai.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object WaiType {
    val headline = 20.sp
    val title = 18.sp
    val subhead = 17.sp
    val body = 14.sp
    val caption = 12.sp
    /**
     * 3 sp taller than body.
     */
    val bodyLineHeight = 17.sp

    val family: FontFamily = FontFamily.SansSerif
    val regular = FontWeight.Normal
    val medium = FontWeight.Medium
}
