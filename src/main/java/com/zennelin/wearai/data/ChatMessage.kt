/*
 * One chat entry; streaming and interrupted both default to false.
 */
package com.zennelin.wearai.data

data class ChatMessage(
    val id: Long,
    val role: String,
    val content: String,
    val streaming: Boolean = false,
    val interrupted: Boolean = false,
) {
    /**
     * Exact, case-sensitive matches; any other role makes both flags false.
     */
    val isUser: Boolean get() = role == "user"
    val isAssistant: Boolean get() = role == "assistant"
}
