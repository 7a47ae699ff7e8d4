/*
 * Test harness. FakeWai is a MockWebServer dispatcher that answers each "METHOD /path" from a
 * table of response factories and records every request. AppTest gives each test a fresh FakeWai,
 * a WearAiDriver and a Store on the Robolectric application. A test first overrides routes with
 * on() and then calls start(), which saves a session if asked, launches the activity against the
 * fake server's url and waits for its first request. The test then drives the UI through the
 * driver and asserts with see, seeNot and the recorded requests. The server is shut down after
 * every test.
 */
package com.zennelin.wearai

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.zennelin.wearai.data.Store
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A wai backend for the tests: answers each "METHOD /path" with what the test gives, records requests. */
class FakeWai : Dispatcher() {
    /**
     * Maps each route to a response factory. Calling on() again for the same route replaces the
     * entry, which is how tests override the defaults set in init. A factory is invoked once per
     * request, so every request gets a new MockResponse.
     */
    private val routes = ConcurrentHashMap<String, () -> MockResponse>()
    /**
     * Holds (route, body) pairs in arrival order. The list is copy-on-write because dispatch runs
     * on the server's threads while the test reads it.
     */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * The server starts here, so url is valid as soon as the object exists.
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    /**
     * The trailing slash is trimmed, so this value is what StartAndAuthTest expects the app to
     * store as its base url.
     */
    val url: String get() = server.url("/").toString().trimEnd('/')

    init {
        on("POST /api/v1/auth/login", AUTH)
        on("POST /api/v1/auth/register", AUTH)
        on("GET /api/v1/me", me())
        on("GET /api/v1/models", MODELS)
        on("GET /api/v1/conversations", """{"conversations":[$CONVERSATION]}""")
        on("POST /api/v1/chat/completions", sse("你好", "，手表"))
    }

    /**
     * conversationId, when given, is sent back as the X-Wai-Conversation-Id header.
     */
    fun on(route: String, body: String, status: Int = 200, conversationId: String? = null) {
        routes[route] = {
            MockResponse().setResponseCode(status).setBody(body)
                .apply { if (conversationId != null) setHeader("X-Wai-Conversation-Id", conversationId) }
        }
    }

    fun on(route: String, response: () -> MockResponse) { routes[route] = response }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // The query string is dropped, so "GET /api/v1/x?a=1" matches the "GET /api/v1/x" route.
        // The body is read and recorded before the answer is chosen.
        val route = "${request.method} ${request.path!!.substringBefore('?')}"
        requests += route to request.body.readUtf8()
        // Routes that nobody stubbed answer 404 with a not_found error body.
        return routes[route]?.invoke() ?: MockResponse().setResponseCode(404).setBody(error("not_found", ""))
    }

    fun count(route: String) = requests.count { it.first == route }
    /**
     * Each recorded body is parsed as a JSON object, so this is meant for routes whose requests
     * carry one.
     */
    fun bodies(route: String) = requests.filter { it.first == route }.map { JSONObject(it.second) }

    companion object {
        const val CONVERSATION = """{"id":"c1","title":"第一次","model":"lite","message_count":2,"preview":"你好"}"""
        const val AUTH = """{"token":"t1","expires_at":"","user":{"id":"u1","username":"alice","tier":"free"}}"""
        const val MODELS = """{"models":[
            {"id":"lite","label":"Lite","multiplier":1,"max_output_tokens":4000,"free_allowed":true},
            {"id":"plus","label":"Plus","multiplier":2.5,"max_output_tokens":8000,"free_allowed":false}],
            "billing":{"tokens_per_credit":20000}}"""

        /**
         * The defaults give 3 of 20 used, 2.5 credits and the free tier. balance_micro and
         * token_equivalent are derived from balance; for example, 2.5 gives 2500000 micro and
         * 50000 tokens.
         */
        fun me(used: Int = 3, limit: Int = 20, balance: Double = 2.5, tier: String = "free") = """{
            "user":{"id":"u1","username":"alice","tier":"$tier"},"billing":{"tokens_per_credit":20000},
            "free":{"available":true,"limit":$limit,"used_today":$used,"max_output_tokens":500,
                    "resets_at":"2026-12-17T08:00:00+08:00"},
            "credits":{"balance_micro":${(balance * 1e6).toLong()},"balance":$balance,"token_equivalent":${(balance * 20000).toLong()}},
            "afdian":{"bind_code":"BIND42","url":"https://sponsor.example/wai"}}"""

        fun error(code: String, message: String) = """{"error":{"code":"$code","message":"$message"}}"""

        /**
         * Each piece becomes a content-delta frame, followed by a wai frame with conversation c1
         * and billing, then [DONE]. For example, sse("你好", "，手表") streams the reply "你好，手表". Every
         * frame ends with a blank line, as server-sent events require.
         */
        fun sse(vararg pieces: String, balance: Double = 2.5) =
            pieces.joinToString("") { "data: {\"choices\":[{\"delta\":{\"content\":\"$it\"}}]}\n\n" } +
                "data: {\"wai\":{\"conversation_id\":\"c1\",\"billing\":{\"kind\":\"free\"," +
                "\"balance_credits\":$balance,\"free_remaining_today\":16}}}\n\ndata: [DONE]\n\n"
    }
}

/** Runs MainActivity on a round watch screen against a [FakeWai], as the start does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch")
abstract class AppTest {
    /**
     * An empty rule starts no activity; WearAiDriver.launch does that.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val wai = FakeWai()
    val driver = WearAiDriver(compose)
    /**
     * Built on first use from the driver's application.
     */
    val store by lazy { Store(driver.app) }

    /** Launches the app, logged in as alice when [loggedIn], and waits for its first requests to end. */
    fun start(loggedIn: Boolean = true, debuggable: Boolean = true, lastRequest: String = "GET /api/v1/conversations") {
        // The session is written before launch, so the app starts past the login screen.
        if (loggedIn) store.saveSession("t1", "alice", "free")
        driver.launch(wai.url, debuggable)
        // Waits for lastRequest (by default the conversation list), so the first loads have been
        // sent before the test acts.
        if (loggedIn) compose.waitUntil(WearAiDriver.WAIT_MS) { wai.count(lastRequest) > 0 }
        compose.waitForIdle()
    }

    /**
     * On timeout the assertion lists what the screen showed.
     */
    fun see(text: String) = runCatching { driver.waitForText(text) }
        .getOrElse { throw AssertionError("'$text' not on screen: ${driver.texts()}", it) }

    /**
     * Substring match: waits until no shown text contains text.
     */
    fun seeNot(text: String) = compose.waitUntil(WearAiDriver.WAIT_MS) { driver.texts().none { text in it } }

    /** Opens the keyboard through the mic (no recognizer here) and sends [text]. */
    fun send(text: String) {
        driver.tap("语音输入")
        driver.type("说点什么…", text)
        driver.tap("发送")
    }

    /**
     * Shut down after each test, so the next test's FakeWai starts fresh.
     */
    @After fun stopServer() = wai.server.shutdown()
}
