/*
 * Wraps one OkHttp client that talks JSON to the backend. Each plain endpoint builds a request
 * with a new* helper, runs it through exec on the IO dispatcher and hands the body to ModelParser.
 * chatStream works differently: it stores its call in activeCall so cancelActive can abort it from
 * another thread, and readSse reads the event stream, pushing text and billing to callbacks. HTTP
 * and stream errors become ApiException via parseError, while I/O failures on a cancelled call or
 * coroutine become CancellationException.
 */
package com.zennelin.wearai.data

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP + SSE client covering the backend subset:
 *   POST /api/v1/auth/login | /auth/register
 *   GET  /api/v1/me
 *   GET  /api/v1/models
 *   POST /api/v1/credits/redeem
 *   POST /api/v1/chat/completions   (SSE streaming)
 *   GET  /api/v1/conversations
 *   POST /api/v1/conversations
 *   GET  /api/v1/conversations/{id}
 *   PATCH /api/v1/conversations/{id}
 *   DELETE /api/v1/conversations/{id}
 *
 * The base URL is mutable at runtime so it can be switched without
 * restarting.
 */
class ApiClient(initialBaseUrl: String) {

    /**
     * A call timeout of 0 removes the overall limit, so a long stream is bounded only by the 180 s
     * read timeout between bytes. A silent gap that long makes the read throw IOException, which
     * readSse reports as an interrupted connection.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS) // streams are long-running
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Read when each request is built, so a change affects only later requests; calls already in
     * flight keep the old URL. Volatile so a change made on one thread is seen by IO threads.
     */
    @Volatile
    var baseUrl: String = Store.normalizeBaseUrl(initialBaseUrl)
        private set

    /**
     * Holds only the most recent chat stream. Calls made through exec are never stored here, so
     * cancelActive cannot reach them.
     */
    @Volatile
    private var activeCall: Call? = null

    fun updateBaseUrl(raw: String) {
        baseUrl = Store.normalizeBaseUrl(raw)
    }

    fun cancelActive() {
        // A null activeCall is a no-op and any exception from cancel is swallowed. Cancelling
        // makes the blocked stream read throw IOException, which readSse turns into
        // CancellationException.
        runCatching { activeCall?.cancel() }
    }

    // ---------- auth ----------

    suspend fun login(username: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        // Login and register pass a null token, so no Authorization header is sent. A non-JSON
        // success body makes JSONObject throw, and that exception propagates to the caller.
        val body = JSONObject().put("username", username).put("password", password).toString()
        val resp = exec(newPost("/api/v1/auth/login", null, body))
        ModelParser.parseAuth(JSONObject(resp))
    }

    suspend fun register(username: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("username", username).put("password", password).toString()
        val resp = exec(newPost("/api/v1/auth/register", null, body))
        ModelParser.parseAuth(JSONObject(resp))
    }

    // ---------- account ----------

    suspend fun me(token: String): AccountInfo = withContext(Dispatchers.IO) {
        val resp = exec(newGet("/api/v1/me", token))
        ModelParser.parseAccount(JSONObject(resp))
    }

    // ---------- models ----------

    suspend fun models(token: String): ModelsPayload = withContext(Dispatchers.IO) {
        val resp = exec(newGet("/api/v1/models", token))
        ModelParser.parseModels(JSONObject(resp))
    }

    // ---------- redeem ----------

    suspend fun redeem(token: String, code: String): RedeemResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("code", code).toString()
        val resp = exec(newPost("/api/v1/credits/redeem", token, body))
        ModelParser.parseRedeem(JSONObject(resp))
    }

    // ---------- chat ----------

    /**
     * Sends a streaming chat completion. [messages] should NOT include the
     * system prompt — we prepend the WearAI system message here.
     *
     * [onDelta] is invoked with each piece of generated text. The function
     * suspends until the stream finishes (or fails).
     */
    suspend fun chatStream(
        token: String,
        messages: List<ChatMessage>,
        model: String,
        maxTokens: Int,
        conversationId: String? = null,
        onDelta: (String) -> Unit,
        onBilling: (ChatBilling) -> Unit,
    ): ChatStreamResult {
        // The system prompt always goes first. Blank messages and any role other than user or
        // assistant are dropped, so a caller's own system message never reaches the server.
        // Example: [system "x", user "hi", assistant ""] is sent as [prompt, user "hi"].
        val msgsArr = JSONArray()
        msgsArr.put(JSONObject().put("role", "system").put("content", SYSTEM_PROMPT))
        for (m in messages) {
            if (m.content.isBlank()) continue
            if (m.role != "user" && m.role != "assistant") continue
            msgsArr.put(JSONObject().put("role", m.role).put("content", m.content))
        }
        val payloadObj = JSONObject()
            .put("model", model)
            .put("messages", msgsArr)
            .put("stream", true)
            .put("temperature", 0.7)
        // A zero or negative maxTokens omits the field, leaving the limit to the server.
        if (maxTokens > 0) payloadObj.put("max_tokens", maxTokens)
        if (!conversationId.isNullOrBlank()) payloadObj.put("conversation_id", conversationId)
        val payload = payloadObj.toString()

        val req = Request.Builder()
            .url(baseUrl + "/api/v1/chat/completions")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Accept", "text/event-stream")
            .post(payload.toRequestBody(JSON_MEDIA))
            .build()

        // The call is stored before switching to IO so cancelActive can reach it even before
        // execute starts. OkHttp then fails execute with an IOException.
        val call = client.newCall(req)
        activeCall = call
        try {
            return withContext(Dispatchers.IO) {
                readSse(call, onDelta = onDelta, onBilling = onBilling)
            }
        } finally {
            // The identity check keeps an older stream that finishes late from clearing the slot
            // after a newer stream has replaced it.
            if (activeCall == call) activeCall = null
        }
    }

    private suspend fun readSse(call: Call, onDelta: (String) -> Unit, onBilling: (ChatBilling) -> Unit): ChatStreamResult {
        var lastBilling: ChatBilling? = null
        var conversationId: String? = null
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    val raw = resp.body?.string().orEmpty()
                    throw parseError(resp.code, raw)
                }
                // The header id is only a starting value; any later chunk that carries a non-blank
                // id overwrites it.
                conversationId = resp.header("X-Wai-Conversation-Id")
                val source = resp.body?.source()
                    ?: throw ApiException("empty_body", "服务器没有返回内容")
                while (true) {
                    // A null line means end of stream and ends the loop normally, the same as a
                    // [DONE] marker.
                    val line = source.readUtf8Line() ?: break
                    if (line.isEmpty()) continue
                    if (line.startsWith(":")) continue // SSE comment / heartbeat
                    // Lines such as event: or id: are ignored; only data lines carry payloads.
                    if (!line.startsWith("data:")) continue
                    // Example: "data: {...}" yields "{...}" and "data:[DONE]" yields "[DONE]".
                    val data = line.removePrefix("data:").trim()
                    if (data.isEmpty()) continue
                    if (data == "[DONE]") break
                    // A data line that is not valid JSON is skipped silently rather than ending
                    // the stream.
                    val root = runCatching { JSONObject(data) }.getOrNull() ?: continue
                    // Error chunk emitted mid-stream.
                    if (root.has("error")) {
                        val (code, msg, detail) = ModelParser.parseErrorBody(data)
                        // Status 200 is reported because the HTTP response itself already
                        // succeeded before this chunk arrived.
                        throw ApiException(code, msg.ifBlank { "上游模型报错" }, 200, detail)
                    }
                    val choices = root.optJSONArray("choices")
                    // Only the first choice is read; any others are ignored.
                    if (choices != null && choices.length() > 0) {
                        val choice = choices.optJSONObject(0)
                        val delta = choice?.optJSONObject("delta")
                        // The null check keeps a JSON null content from reaching onDelta, and
                        // empty text is not forwarded either.
                        if (delta != null && delta.has("content") && !delta.isNull("content")) {
                            val text = delta.optString("content", "")
                            if (text.isNotEmpty()) onDelta(text)
                        }
                    }
                    val cid = ModelParser.parseWaiConversationId(root)
                    if (!cid.isNullOrBlank()) conversationId = cid
                    // onBilling fires for every chunk that carries billing, but only the last one
                    // is returned in the result.
                    val billing = ModelParser.parseChatBilling(root)
                    if (billing != null) {
                        lastBilling = billing
                        onBilling(billing)
                    }
                }
            }
        } catch (e: ApiException) {
            // Caught first so an ApiException passes through unchanged instead of being handled by
            // the IOException branch.
            throw e
        } catch (e: IOException) {
            // A cancelled call or cancelled coroutine is reported as cancellation, so callers can
            // tell it apart from a dropped connection, which becomes CODE_INTERRUPTED with status
            // 0.
            if (call.isCanceled()) throw CancellationException("chat cancelled")
            if (!currentCoroutineContext().isActive) {
                throw CancellationException("chat cancelled")
            }
            throw ApiException(ApiException.CODE_INTERRUPTED, "连接中断", 0)
        }
        // Even after a normal end of stream, a coroutine cancelled meanwhile gets
        // CancellationException and the collected result is discarded.
        if (!currentCoroutineContext().isActive) {
            throw CancellationException("chat cancelled")
        }
        return ChatStreamResult(lastBilling, conversationId)
    }

    // ---------- conversations ----------

    suspend fun conversations(token: String, limit: Int = 50): List<Conversation> = withContext(Dispatchers.IO) {
        // Archived conversations are always excluded; limit goes into the query string as given.
        val resp = exec(newGet("/api/v1/conversations?limit=$limit&archived=false", token))
        ModelParser.parseConversations(JSONObject(resp))
    }

    suspend fun createConversation(token: String, title: String, model: String): Conversation = withContext(Dispatchers.IO) {
        // A blank model is left out of the body, so only the title is sent.
        val body = JSONObject()
            .put("title", title)
            .also { if (model.isNotBlank()) it.put("model", model) }
            .toString()
        val resp = exec(newPost("/api/v1/conversations", token, body))
        val root = JSONObject(resp)
        // A response without a parseable conversation object counts as an error, unlike
        // patchConversation, which returns null in that case.
        ModelParser.parseConversation(root.optJSONObject("conversation"))
            ?: throw ApiException("bad_response", "服务端没有返回会话信息")
    }

    suspend fun conversationDetail(token: String, id: String): Pair<Conversation?, List<ChatMessage>> = withContext(Dispatchers.IO) {
        val resp = exec(newGet("/api/v1/conversations/$id", token))
        val root = JSONObject(resp)
        // convo can be null when the conversation object is absent; messages are parsed from the
        // root object regardless.
        val convo = ModelParser.parseConversation(root.optJSONObject("conversation"))
        val messages = ModelParser.parseConversationMessages(root)
        Pair(convo, messages)
    }

    suspend fun patchConversation(
        token: String,
        id: String,
        title: String? = null,
        model: String? = null,
        archived: Boolean? = null,
    ): Conversation? = withContext(Dispatchers.IO) {
        // Only non-null arguments are sent, so a call with all three null sends "{}".
        val body = JSONObject()
            .also { if (title != null) it.put("title", title) }
            .also { if (model != null) it.put("model", model) }
            .also { if (archived != null) it.put("archived", archived) }
            .toString()
        val resp = exec(newPatch("/api/v1/conversations/$id", token, body))
        val root = JSONObject(resp)
        ModelParser.parseConversation(root.optJSONObject("conversation"))
    }

    suspend fun deleteConversation(token: String, id: String) = withContext(Dispatchers.IO) {
        exec(newDelete("/api/v1/conversations/$id", token))
        // The response body is discarded; the explicit Unit makes the function return Unit instead
        // of the body string.
        Unit
    }

    // ---------- helpers ----------

    private fun newGet(path: String, token: String?): Request {
        val b = Request.Builder().url(baseUrl + path).get()
        // A null or blank token sends the request with no Authorization header; every new* helper
        // follows the same rule.
        if (!token.isNullOrBlank()) b.addHeader("Authorization", "Bearer $token")
        return b.build()
    }

    private fun newPost(path: String, token: String?, json: String): Request {
        val b = Request.Builder()
            .url(baseUrl + path)
            .post(json.toRequestBody(JSON_MEDIA))
        if (!token.isNullOrBlank()) b.addHeader("Authorization", "Bearer $token")
        return b.build()
    }

    private fun newPatch(path: String, token: String?, json: String): Request {
        val b = Request.Builder()
            .url(baseUrl + path)
            .patch(json.toRequestBody(JSON_MEDIA))
        if (!token.isNullOrBlank()) b.addHeader("Authorization", "Bearer $token")
        return b.build()
    }

    private fun newDelete(path: String, token: String?): Request {
        val b = Request.Builder().url(baseUrl + path).delete()
        if (!token.isNullOrBlank()) b.addHeader("Authorization", "Bearer $token")
        return b.build()
    }

    /**
     * Blocking; every caller wraps it in Dispatchers.IO. The body is read before the status check
     * so error responses can be parsed, and a missing body counts as "".
     */
    private fun exec(req: Request): String {
        val call = client.newCall(req)
        try {
            call.execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    throw parseError(resp.code, body)
                }
                return body
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: IOException) {
            if (call.isCanceled()) throw CancellationException("request cancelled")
            // Any other I/O failure, such as DNS, refused connection or timeout, is reported with
            // the network code.
            throw ApiException(ApiException.CODE_NETWORK, "网络连接失败，请检查网络或服务器地址")
        }
    }

    /**
     * The server's message wins when present; a blank one falls back to a text chosen by error
     * code, then by HTTP status. Example: code rate_limited with no message gives the rate-limit
     * text, an unknown code with 402 gives the quota text, and 500 gives the generic text naming
     * HTTP 500.
     */
    private fun parseError(httpStatus: Int, body: String): ApiException {
        val (code, message, detail) = ModelParser.parseErrorBody(body)
        val msg = message.ifBlank {
            when (code) {
                "unauthorized" -> "登录已失效，请重新登录"
                "username_taken" -> "用户名已被占用"
                "invalid_request" -> "参数不合法"
                "rate_limited" -> "操作太频繁，请稍后再试"
                "provider_not_configured" -> "服务端尚未配置上游模型"
                "provider_error" -> "上游模型报错"
                "upstream_timeout" -> "模型响应超时"
                "insufficient_credits" -> "credits 余额不足"
                "free_quota_exhausted" -> "今日免费对话已用完"
                "account_disabled" -> "账号已被禁用"
                "conversation_not_found" -> "会话不存在或已删除"
                "model_not_allowed" -> "当前档位不能用这个模型"
                else -> when (httpStatus) {
                    401 -> "登录已失效，请重新登录"
                    402 -> "额度不足"
                    else -> "请求失败（HTTP $httpStatus）"
                }
            }
        }
        return ApiException(code, msg, httpStatus, detail)
    }

    companion object {
        /**
         * Used for every request body, including the chat payload.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * Sent as the system message at the head of every chat request and asks for brief, plain
         * answers.
         */
        const val SYSTEM_PROMPT =
            "你是 WearAI，运行在手表上的 AI 助手。回答简短、直接，优先一两句话，不要长列表、不要代码块。"
    }
}
