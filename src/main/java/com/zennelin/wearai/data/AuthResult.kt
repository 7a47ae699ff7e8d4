/*
 * Holds a token with its expiry string and the user it belongs to.
 */
package com.zennelin.wearai.data

data class AuthResult(
    val token: String,
    val expiresAt: String,
    val user: User,
)
