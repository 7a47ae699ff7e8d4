/*
 * Tests ApiClient against a MockWebServer. It covers parsing of the streamed chat reply, the JSON
 * body the client sends, how HTTP errors, error chunks and dropped connections become
 * ApiException, and base URL normalisation. The stream helper queues one response, runs chatStream
 * blocking and collects each delta into a list. The failure helper returns the ApiException a
 * block throws and fails the test when none is thrown.
 */
package com.zennelin.wearai.data

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ApiClientTest {
    /**
     * The server is started at construction so its URL exists when the client below is built.
     */
    private val server = MockWebServer().apply { start() }
    private val api = ApiClient(server.url("/").toString())

    @After fun stop() = server.shutdown()

    private fun stream(response: MockResponse, deltas: MutableList<String> = ArrayList(), history: List<ChatMessage> =
        listOf(ChatMessage(1, "user", "q")), maxTokens: Int = 100): ChatStreamResult {
        server.enqueue(response)
        return runBlocking { api.chatStream("t", history, "m", maxTokens, null, { deltas += it }, {}) }
    }

    private fun failure(block: () -> Unit): ApiException {
        // Any exception other than ApiException propagates and fails the test.
        try { block() } catch (e: ApiException) { return e }
        throw AssertionError("no ApiException")
    }

    @Test fun sseStreamSkipsNoiseAndStopsAtDone() {
        val deltas = ArrayList<String>()
        // The body mixes a comment line, an event line, non-JSON data, a null delta, the [DONE]
        // marker and a chunk after it. Only "一" and "二" arrive, and the conversation id from the
        // body ("c7") wins over the header value.
        val result = stream(MockResponse().setHeader("X-Wai-Conversation-Id", "from-header").setBody(
            ": ping\n\nevent: x\ndata: not json\n\ndata:{\"choices\":[{\"delta\":{\"content\":null}}]}\n\n" +
                "data: {\"choices\":[{\"delta\":{\"content\":\"一\"}}]}\n\n" +
                "data: {\"choices\":[{\"delta\":{\"content\":\"二\"}}],\"wai\":{\"conversation_id\":\"c7\"," +
                "\"billing\":{\"kind\":\"free\",\"free_remaining_today\":3}}}\n\n" +
                "data: [DONE]\n\ndata: {\"choices\":[{\"delta\":{\"content\":\"三\"}}]}\n\n"), deltas)
        assertEquals(listOf("一", "二"), deltas)
        assertEquals("c7", result.conversationId)
        assertEquals(3, result.billing!!.freeRemainingToday)
        val request = server.takeRequest()
        assertEquals("Bearer t", request.getHeader("Authorization"))
        val sent = JSONObject(request.body.readUtf8())
        // The system prompt is sent as the first message, ahead of the history.
        assertEquals(ApiClient.SYSTEM_PROMPT, sent.getJSONArray("messages").getJSONObject(0).getString("content"))
        assertEquals(100, sent.getInt("max_tokens"))
    }

    @Test fun requestLeavesOutBlankAndForeignMessages() {
        stream(MockResponse().setBody("data: [DONE]\n\n"), history = listOf(ChatMessage(1, "user", "q"),
            ChatMessage(2, "assistant", " "), ChatMessage(3, "tool", "x")), maxTokens = 0)
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(2, sent.getJSONArray("messages").length())
        assertFalse(sent.has("max_tokens"))
        assertFalse(sent.has("conversation_id"))
    }

    @Test fun errorChunkMidStream() {
        val e = failure { stream(MockResponse().setBody("data: {\"error\":{\"code\":\"provider_error\"}}\n\n")) }
        // An error chunk inside a 200 stream still throws, and the exception keeps status 200.
        assertEquals(listOf("provider_error", "上游模型报错", 200), listOf(e.code, e.message, e.httpStatus))
    }

    @Test fun cutStreamIsAnInterruption() {
        val e = failure {
            // The chunk is repeated 200 times so the body is long enough for the server to cut the
            // connection partway through.
            stream(MockResponse().setBody("data: {\"choices\":[{\"delta\":{\"content\":\"一\"}}]}\n\n".repeat(200))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        }
        assertEquals(ApiException.CODE_INTERRUPTED, e.code)
        assertEquals(true, e.isNetwork)
    }

    @Test fun httpErrorsAreMappedByCodeThenStatus() {
        fun error(status: Int, body: String): ApiException {
            server.enqueue(MockResponse().setResponseCode(status).setBody(body))
            return failure { runBlocking { api.me("t") } }
        }
        // A known code maps to fixed text unless the server sends its own message.
        assertEquals("操作太频繁，请稍后再试", error(429, """{"error":{"code":"rate_limited"}}""").message)
        assertEquals("服务器的话", error(429, """{"error":{"code":"rate_limited","message":"服务器的话"}}""").message)
        // An unknown code falls back to the HTTP status, so 402 gives the quota message and sets
        // isQuota.
        val quota = error(402, """{"error":{"code":"something_new"}}""")
        assertEquals("额度不足", quota.message)
        assertEquals(true, quota.isQuota)
        // A non-JSON 500 body gives the generic text with the status filled in.
        assertEquals("请求失败（HTTP 500）", error(500, "oops").message)
        assertEquals(true, error(401, "").isUnauthorized)
        // With the server down the connection fails, and the error is reported as CODE_NETWORK.
        server.shutdown()
        assertEquals(ApiException.CODE_NETWORK, failure { runBlocking { api.me("t") } }.code)
    }

    @Test fun baseUrlIsNormalised() {
        api.updateBaseUrl("  host.example:8799/ ")
        assertEquals("http://host.example:8799", api.baseUrl)
        api.updateBaseUrl("https://h/")
        assertEquals("https://h", api.baseUrl)
        api.updateBaseUrl(" ")
        assertEquals(Store.DEFAULT_BASE_URL, api.baseUrl)
    }
}
