/*
 * An exception carrying an API error code and message, with derived flags that classify it by HTTP
 * status or by code string.
 */
package com.zennelin.wearai.data

import org.json.JSONObject

class ApiException(
    val code: String,
    override val message: String,
    val httpStatus: Int = 0,
    val detail: JSONObject? = null,
) : Exception(message) {

    val isUnauthorized: Boolean
        get() = httpStatus == 401 || code == "unauthorized"

    val isQuota: Boolean
        get() = httpStatus == 402 || code == "free_quota_exhausted" || code == "insufficient_credits"

    /**
     * True only for the two codes defined below, whatever httpStatus holds.
     */
    val isNetwork: Boolean
        get() = code == CODE_NETWORK || code == CODE_INTERRUPTED

    companion object {
        const val CODE_INTERRUPTED = "stream_interrupted"

        const val CODE_NETWORK = "network_error"
    }
}
