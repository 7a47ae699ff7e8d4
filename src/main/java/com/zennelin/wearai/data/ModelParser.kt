/*
 * Turns wai backend JSON responses into data model objects, and converts cached conversation lists
 * and message lists to and from JSON strings. Every read goes through the private null-tolerant
 * opt helpers. A missing object, an absent key or a JSON null therefore yields the given default
 * instead of throwing. Parsers for larger responses, such as parseAccount, parseModels and
 * parseAuth, hand nested objects to parseUser, parseBilling and parseModel. The object holds no
 * state. Writing caps conversations at the first 50, and reading keeps only the last 40 messages.
 */
package com.zennelin.wearai.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 纯解析器：把 wai 后端的 JSON 响应转成数据模型。
 */
object ModelParser {

    /**
     * Returns the default when the receiver is null, the key is absent or the value is JSON null.
     * Otherwise it returns the value's toString, so a number or boolean comes back as text: 3
     * becomes "3".
     */
    private fun JSONObject?.optStr(key: String, default: String = ""): String =
        if (this == null || !has(key) || isNull(key)) default
        else opt(key)?.takeIf { it != JSONObject.NULL }?.toString() ?: default

    /**
     * Reads through the JSONObject member optDouble and then truncates, so 2.9 gives 2. A value
     * that cannot be converted falls back to the default.
     */
    private fun JSONObject?.optInt(key: String, default: Int = 0): Int =
        if (this == null || !has(key) || isNull(key)) default else optDouble(key, default.toDouble()).toInt()

    /**
     * Same path as optInt, truncated to Long.
     */
    private fun JSONObject?.optLong(key: String, default: Long = 0): Long =
        if (this == null || !has(key) || isNull(key)) default else optDouble(key, default.toDouble()).toLong()

    /**
     * The member optDouble of JSONObject takes precedence over this extension, so the call does
     * not recurse.
     */
    private fun JSONObject?.optDouble(key: String, default: Double = 0.0): Double =
        if (this == null || !has(key) || isNull(key)) default else optDouble(key, default)

    private fun JSONObject?.optBool(key: String, default: Boolean = false): Boolean =
        if (this == null || !has(key) || isNull(key)) default else optBoolean(key, default)

    /**
     * A missing, null or blank tier falls back to "free".
     */
    fun parseUser(o: JSONObject?): User = User(
        id = o.optStr("id"),
        username = o.optStr("username"),
        tier = o.optStr("tier", "free").ifBlank { "free" },
    )

    /**
     * tokensPerCredit is clamped to at least 1, so 0 or -5 becomes 1. Missing fields default to
     * 20000, 5.0 and 2.0.
     */
    fun parseBilling(o: JSONObject?): WaiBilling = WaiBilling(
        tokensPerCredit = o.optLong("tokens_per_credit", 20_000).coerceAtLeast(1),
        cnyPer10Credits = o.optDouble("cny_per_10_credits", 5.0),
        creditsPerCny = o.optDouble("credits_per_cny", 2.0),
    )

    fun parseAuth(o: JSONObject?): AuthResult = AuthResult(
        token = o.optStr("token"),
        expiresAt = o.optStr("expires_at"),
        user = parseUser(o?.optJSONObject("user")),
    )

    /**
     * Each section comes from its own nested object. A missing section only leaves that part at
     * its defaults.
     */
    fun parseAccount(o: JSONObject?): AccountInfo {
        val user = parseUser(o?.optJSONObject("user"))
        val billing = parseBilling(o?.optJSONObject("billing"))
        val free = o?.optJSONObject("free")
        // Without a "free" object the quota is unavailable, with limit 1 and maxOutputTokens 1000.
        val freeQuota = FreeQuota(
            available = free.optBool("available"),
            limit = free.optInt("limit", 1),
            usedToday = free.optInt("used_today"),
            maxOutputTokens = free.optInt("max_output_tokens", 1000),
            day = free.optStr("day"),
            resetsAt = free.optStr("resets_at"),
        )
        val credits = o?.optJSONObject("credits")
        val creditsInfo = Credits(
            balanceMicro = credits.optLong("balance_micro"),
            balance = credits.optDouble("balance"),
            tokenEquivalent = credits.optLong("token_equivalent"),
        )
        val afdian = o?.optJSONObject("afdian")
        val afdianInfo = AfdianInfo(
            bindCode = afdian.optStr("bind_code"),
            url = afdian.optStr("url"),
        )
        return AccountInfo(user, billing, freeQuota, creditsInfo, afdianInfo)
    }

    /**
     * A blank label falls back to the id. Missing limits default to a multiplier of 1.0 and 4000
     * output tokens.
     */
    fun parseModel(o: JSONObject?): ModelInfo = ModelInfo(
        id = o.optStr("id"),
        label = o.optStr("label").ifBlank { o.optStr("id") },
        multiplier = o.optDouble("multiplier", 1.0),
        maxOutputTokens = o.optInt("max_output_tokens", 4000),
        contextWindow = o.optInt("context_window"),
        freeAllowed = o.optBool("free_allowed"),
        description = o.optStr("description"),
    )

    /**
     * A missing "models" array counts as empty. Non-object entries produce a blank id and are
     * dropped here.
     */
    fun parseModels(o: JSONObject?): ModelsPayload {
        val arr = o?.optJSONArray("models") ?: JSONArray()
        val list = ArrayList<ModelInfo>(arr.length())
        for (i in 0 until arr.length()) {
            val m = parseModel(arr.optJSONObject(i))
            if (m.id.isNotBlank()) list += m
        }
        return ModelsPayload(list, parseBilling(o?.optJSONObject("billing")))
    }

    /**
     * The balance is read from the "balance" field inside the nested "balance" object, and is 0.0
     * if either is absent.
     */
    fun parseRedeem(o: JSONObject?): RedeemResult = RedeemResult(
        creditsAdded = o.optDouble("credits_added"),
        balance = o?.optJSONObject("balance").optDouble("balance"),
    )

    /**
     * Returns null unless the response has a wai.billing object. Within it, kind defaults to
     * "credits".
     */
    fun parseChatBilling(o: JSONObject?): ChatBilling? {
        val b = o?.optJSONObject("wai")?.optJSONObject("billing") ?: return null
        return ChatBilling(
            kind = b.optStr("kind", "credits"),
            multiplier = b.optDouble("multiplier", 1.0),
            estimated = b.optBool("estimated"),
            creditsCost = b.optDouble("credits_cost", 0.0),
            balanceCredits = b.optDouble("balance_credits", 0.0),
            freeRemainingToday = b.optInt("free_remaining_today"),
            requestId = b.optStr("request_id"),
        )
    }

    /** 从错误响应体里提取 {code, message, detail}。 */
    fun parseErrorBody(body: String): Triple<String, String, JSONObject?> {
        // A body that is not JSON gives ("http_error", "", null). JSON without an "error" object
        // uses the top-level message.
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return Triple("http_error", "", null)
        val err = root.optJSONObject("error") ?: return Triple("http_error", root.optStr("message"), null)
        return Triple(
            err.optStr("code", "http_error"),
            err.optStr("message"),
            err.optJSONObject("detail"),
        )
    }

    /**
     * Null input or a blank id gives null, which lets the list parsers skip such entries.
     */
    fun parseConversation(o: JSONObject?): Conversation? {
        if (o == null) return null
        val id = o.optStr("id")
        if (id.isBlank()) return null
        return Conversation(
            id = id,
            title = o.optStr("title"),
            model = o.optStr("model"),
            messageCount = o.optInt("message_count"),
            preview = o.optStr("preview"),
            createdAt = o.optStr("created_at"),
            updatedAt = o.optStr("updated_at"),
            archived = o.optBool("archived"),
        )
    }

    fun parseConversations(o: JSONObject?): List<Conversation> {
        val arr = o?.optJSONArray("conversations") ?: return emptyList()
        val out = ArrayList<Conversation>(arr.length())
        for (i in 0 until arr.length()) {
            parseConversation(arr.optJSONObject(i))?.let { out += it }
        }
        return out
    }

    /**
     * Ids are numbered from 1 in the kept order, not taken from the server. Skipped entries (other
     * roles, blank content, non-objects) use no id. "aborted" maps to interrupted.
     */
    fun parseConversationMessages(o: JSONObject?): List<ChatMessage> {
        val arr = o?.optJSONArray("messages") ?: return emptyList()
        val out = ArrayList<ChatMessage>(arr.length())
        var id = 1L
        for (i in 0 until arr.length()) {
            val msg = arr.optJSONObject(i) ?: continue
            val role = msg.optStr("role")
            val content = msg.optStr("content")
            if (content.isBlank() || role != "user" && role != "assistant") continue
            out += ChatMessage(id++, role, content, interrupted = msg.optBool("aborted"))
        }
        return out
    }

    /**
     * Empty string when "wai" or its conversation_id is absent.
     */
    fun parseWaiConversationId(o: JSONObject?): String =
        o?.optJSONObject("wai").optStr("conversation_id")

    /**
     * Only the first 50 are written. The keys match parseConversation, so conversationsFromJson
     * reads them back.
     */
    fun conversationsToJson(list: List<Conversation>): String {
        val arr = JSONArray()
        list.take(50).forEach { c ->
            arr.put(
                JSONObject().apply {
                    put("id", c.id)
                    put("title", c.title)
                    put("model", c.model)
                    put("message_count", c.messageCount)
                    put("preview", c.preview)
                    put("created_at", c.createdAt)
                    put("updated_at", c.updatedAt)
                    put("archived", c.archived)
                },
            )
        }
        return arr.toString()
    }

    /**
     * Null, blank or malformed input gives an empty list. No 50 cap applies on read.
     */
    fun conversationsFromJson(raw: String?): List<Conversation> {
        if (raw.isNullOrBlank()) return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { parseConversation(arr.optJSONObject(it)) }
    }

    /**
     * Only role and content are written, so ids and the interrupted flag are lost. Messages with
     * blank content are dropped.
     */
    fun messagesToJson(list: List<ChatMessage>): String {
        val arr = JSONArray()
        list.forEach { msg ->
            if (msg.content.isBlank()) return@forEach
            arr.put(JSONObject().apply {
                put("role", msg.role)
                put("content", msg.content)
            })
        }
        return arr.toString()
    }

    /**
     * Unlike parseConversationMessages, any non-blank role is accepted here. Ids restart at 1 each
     * load.
     */
    fun messagesFromJson(raw: String?): List<ChatMessage> {
        if (raw.isNullOrBlank()) return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        var id = 1L
        val msgs = ArrayList<ChatMessage>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val role = o.optStr("role")
            val content = o.optStr("content")
            if (role.isNotBlank() && content.isNotBlank()) {
                msgs += ChatMessage(id++, role, content)
            }
        }
        // Ids are assigned before trimming. With 45 stored messages, the 40 kept carry ids 6 to
        // 45.
        return msgs.takeLast(40)
    }
}
