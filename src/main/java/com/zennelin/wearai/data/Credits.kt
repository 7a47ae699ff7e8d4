/*
 * Immutable value holding one credit balance in three parallel forms.
 */
package com.zennelin.wearai.data

data class Credits(
    val balanceMicro: Long,
    val balance: Double,
    val tokenEquivalent: Long,
)
