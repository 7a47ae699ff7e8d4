package com.zennelin.wearai.data

/**
 * 充值兑换比例。
 */
data class WaiBilling(
    val tokensPerCredit: Long = 20_000L,   // 1 credit = 2 万 tokens
    val cnyPer10Credits: Double = 5.0,     // 10 credit = 5 元
    val creditsPerCny: Double = 2.0,       // 1 元 = 2 credit
)
