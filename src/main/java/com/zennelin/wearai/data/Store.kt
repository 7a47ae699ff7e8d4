/*
 * Keeps the backend address, login session, selected model, current conversation id and chat data
 * in one private SharedPreferences file. Each property reads from preferences on every access and
 * writes with the asynchronous apply(), so nothing is cached in memory. Blank stored strings read
 * back as null or a default. Message and conversation lists are stored as JSON through
 * ModelParser, and any failure there is swallowed.
 */
package com.zennelin.wearai.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 轻量键值存储 —— 保存后端地址、登录会话、当前模型与聊天记录。
 *
 * 机制：SharedPreferences。聊天记录序列化为 JSON 字符串保存，应用重启后历史不丢失。
 */
class Store(context: Context) {

    /**
     * Using the application context means the store does not keep an Activity alive.
     */
    private val sp = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ───── 后端地址 ─────
    var baseUrl: String
        get() =
            sp.getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
        set(value) {
            // The value is normalized before it is saved, so a stored address is never blank. The
            // getter's fallback only applies when no address was ever saved.
            sp.edit().putString(KEY_BASE_URL, normalizeBaseUrl(value)).apply()
        }

    // ───── 会话 ─────
    var token: String?
        get() = sp.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            sp.edit().apply {
                // Blank values remove the key, so token reads null rather than an empty string.
                if (value.isNullOrBlank()) remove(KEY_TOKEN) else putString(KEY_TOKEN, value)
            }.apply()
        }

    var username: String
        get() = sp.getString(KEY_USERNAME, null).orEmpty()
        set(value) {
            // The username is stored as given, even if it is empty. A missing key reads back as an
            // empty string rather than null.
            sp.edit().putString(KEY_USERNAME, value).apply()
        }

    /**
     * A missing or blank tier reads back as "free".
     */
    var tier: String
        get() =
            sp.getString(KEY_TIER, null)?.takeIf { it.isNotBlank() } ?: "free"
        set(value) {
            sp.edit().putString(KEY_TIER, value).apply()
        }

    // ───── 模型选择 ─────
    var selectedModelId: String?
        get() =
            sp.getString(KEY_MODEL, null)?.takeIf { it.isNotBlank() }
        set(value) {
            sp.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_MODEL) else putString(KEY_MODEL, value)
            }.apply()
        }

    // ───── 当前对话 ─────
    var currentConversationId: String?
        get() =
            sp.getString(KEY_CONV_CURRENT, null)?.takeIf { it.isNotBlank() }
        set(value) {
            sp.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_CONV_CURRENT) else putString(KEY_CONV_CURRENT, value)
            }.apply()
        }

    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    /**
     * All three keys are written in a single edit, so they land together. A blank token written
     * here is still stored, but the token getter reports it as null.
     */
    fun saveSession(token: String, username: String, tier: String) {
        sp.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, username)
            .putString(KEY_TIER, tier)
            .apply()
    }

    /**
     * This clears the session and all chat data, but keeps the backend address and the selected
     * model.
     */
    fun clearSession() {
        sp.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USERNAME)
            .remove(KEY_TIER)
            .remove(KEY_HISTORY)
            .remove(KEY_CONVERSATIONS)
            .remove(KEY_CONV_CURRENT)
            .apply()
    }

    // ───── 聊天记录（当前激活对话）─────
    fun saveHistory(messages: List<ChatMessage>) {
        // If serialization throws, nothing is written and the previously saved history stays.
        runCatching {
            sp.edit().putString(KEY_HISTORY, ModelParser.messagesToJson(messages)).apply()
        }
    }

    /**
     * Any exception while parsing gives an empty list instead of a crash.
     */
    fun loadHistory(): List<ChatMessage> = runCatching {
        ModelParser.messagesFromJson(sp.getString(KEY_HISTORY, null))
    }.getOrDefault(emptyList())

    fun clearHistory() {
        sp.edit().remove(KEY_HISTORY).apply()
    }

    // ───── 对话列表（历史会话）─────
    fun saveConversations(list: List<Conversation>) {
        runCatching {
            sp.edit().putString(KEY_CONVERSATIONS, ModelParser.conversationsToJson(list)).apply()
        }
    }

    fun loadConversations(): List<Conversation> = runCatching {
        ModelParser.conversationsFromJson(sp.getString(KEY_CONVERSATIONS, null))
    }.getOrDefault(emptyList())

    fun clearConversations() {
        // The current conversation id is removed too, so it cannot point into a cleared list. The
        // active history is left untouched.
        sp.edit().remove(KEY_CONVERSATIONS).remove(KEY_CONV_CURRENT).apply()
    }

    companion object {
        /**
         * Renaming any of these keys leaves the values already saved under the old name
         * unreadable.
         */
        private const val PREFS_NAME = "wearai_prefs"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_USERNAME = "username"
        private const val KEY_TIER = "tier"
        private const val KEY_MODEL = "selected_model"
        private const val KEY_HISTORY = "chat_history"
        private const val KEY_CONVERSATIONS = "conversations"
        private const val KEY_CONV_CURRENT = "conversation_current"

        /** 默认后端地址。 */
        const val DEFAULT_BASE_URL = "https://api.example"

        /** 去空白，缺协议时补 http://，去掉末尾的 '/'；空输入回落到默认地址。 */
        fun normalizeBaseUrl(raw: String?): String {
            var url = raw?.trim().orEmpty()
            if (url.isEmpty()) return DEFAULT_BASE_URL
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://$url"
            return url.trimEnd('/')
        }
    }
}
