/*
 * Describes one model and turns its cost multiplier into a short label.
 */
package com.zennelin.wearai.data

data class ModelInfo(
    val id: String,
    val label: String,
    val multiplier: Double,
    val maxOutputTokens: Int,
    val contextWindow: Int,
    val freeAllowed: Boolean,
    val description: String,
) {
    /** Approximate tokens one credit buys. */
    fun tokensPerCredit(tokensPerCredit: Long = 20_000L): Long =
        if (multiplier <= 0.0) tokensPerCredit else (tokensPerCredit / multiplier).toLong()

    /**
     * Example: multiplier 2.0 with the default 20,000 gives 10,000 tokens per credit; a zero or
     * negative multiplier leaves 20,000 unchanged.
     */
    fun multiplierLabel(tokensPerCredit: Long = 20_000L): String {
        val mult = "×" + trimNumber(multiplier)
        val tk = humanTokens(tokensPerCredit(tokensPerCredit))
        return "$mult · 1 credit≈$tk tokens"
    }
}
