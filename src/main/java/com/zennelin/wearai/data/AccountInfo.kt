/*
 * Bundles user, billing, free quota, credits and afdian data into one value.
 */
package com.zennelin.wearai.data

data class AccountInfo(
    val user: User,
    val billing: WaiBilling,
    val free: FreeQuota,
    val credits: Credits,
    val afdian: AfdianInfo,
)
