/*
 * Holds a bind code paired with a URL, both as plain strings.
 */
package com.zennelin.wearai.data

data class AfdianInfo(
    val bindCode: String,
    val url: String,
)
