/*
 * Billing figures for one chat request: cost, remaining balance, free uses left and request id.
 */
package com.zennelin.wearai.data

data class ChatBilling(
    val kind: String,
    val multiplier: Double,
    val estimated: Boolean,
    val creditsCost: Double,
    val balanceCredits: Double,
    val freeRemainingToday: Int,
    val requestId: String,
)
