/*
 * Immutable value describing the free quota's availability, daily usage and reset.
 */
package com.zennelin.wearai.data

data class FreeQuota(
    val available: Boolean,
    val limit: Int,
    val usedToday: Int,
    val maxOutputTokens: Int,
    val day: String,
    val resetsAt: String,
)
