/*
 * Result of a chat stream; billing and conversation id may each be null.
 */
package com.zennelin.wearai.data

data class ChatStreamResult(
    val billing: ChatBilling?,
    val conversationId: String?,
)
