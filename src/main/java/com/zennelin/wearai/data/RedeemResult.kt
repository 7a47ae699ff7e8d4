/*
 * Holds the credits added and the resulting balance from parseRedeem, each 0.0 when missing.
 */
package com.zennelin.wearai.data

data class RedeemResult(val creditsAdded: Double, val balance: Double)
