package com.zennelin.wearai.data

/**
 * 登录账号信息。
 * - tier == "free"  免费档
 * - tier == "paid"  付费档：显示为 credits
 */
data class User(
    val id: String,
    val username: String,
    val tier: String,
) {
    /**
     * Any tier other than exactly "paid", including a blank one, counts as free.
     */
    val isPaid: Boolean get() = tier == "paid"
    val tierLabel: String get() = if (isPaid) "credits" else "免费"
}
