/*
 * Immutable record for one conversation. displayTitle gives the UI a non-blank title.
 */
package com.zennelin.wearai.data

data class Conversation(
    val id: String,
    val title: String,
    val model: String = "",
    val messageCount: Int = 0,
    val preview: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val archived: Boolean = false,
) {
    /**
     * A blank or whitespace-only title falls back to a fixed placeholder label.
     */
    val displayTitle: String get() = title.ifBlank { "新对话" }
}
