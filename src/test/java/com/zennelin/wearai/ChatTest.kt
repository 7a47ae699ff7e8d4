/*
 * Tests for the chat page against streamed replies from FakeWai: sending a message, keeping the
 * reply locally and across a relaunch, voice input and stopping a stream. They also cover the
 * error paths for an exhausted quota, an expired login and a dropped connection, the message menu
 * and regeneration, and that max_tokens follows the account tier.
 */
package com.zennelin.wearai

import com.zennelin.wearai.data.ModelParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class ChatTest : AppTest() {
    @Test fun chatStreamsTheReplyAndKeepsIt() {
        wai.on("POST /api/v1/chat/completions", FakeWai.sse("你好", "，手表", balance = 1.25))
        start()
        // The account is not reloaded after the reply: what it shows comes from the stream's billing.
        wai.on("GET /api/v1/me", FakeWai.error("provider_error", ""), status = 500)
        send("在吗")
        see("你好，手表")
        see("语音输入")
        val body = wai.bodies("POST /api/v1/chat/completions").single()
        // The user's text is the second entry of messages.
        assertEquals("在吗", body.getJSONArray("messages").getJSONObject(1).getString("content"))
        assertEquals("c1", store.currentConversationId)
        assertEquals(listOf("在吗", "你好，手表"), store.loadHistory().map { it.content })
        driver.swipe(left = true)
        // The stream's billing leaves 16 free requests, so 20 - 16 = 4 are shown as used.
        see("今日 4/20")
        // The 1.25 balance comes from the stream: 1.25 × 20000 = 25000 tokens, shown as 25k.
        driver.node("≈ 25k tokens")
        see("1.25")
        // Destroys the activity and starts a fresh one, so the reply seen afterwards comes from
        // the stored history.
        driver.controller.pause().stop().destroy()
        driver.launch(wai.url)
        driver.swipe(left = false)
        see("你好，手表")
    }

    @Test fun voiceTextIsPrefilledOrFallsBackToTheKeyboard() {
        start()
        // The padded recognizer result shows up trimmed in the keyboard's field.
        driver.voice("  今天天气  ")
        see("输入消息")
        driver.node("今天天气")
        driver.tap("取消")
        // A blank result opens the keyboard with a notice instead.
        driver.voice(" ")
        see("没有识别到语音内容")
        see("说点什么…")
    }

    @Test fun stopKeepsThePartialReply() {
        wai.on("POST /api/v1/chat/completions") {
            // Sending 60 bytes every 300 ms keeps the stream slow enough to tap stop after the
            // first piece and before the last one.
            MockResponse().setBody(FakeWai.sse("一二三", "四五六", "七八九", "十")).throttleBody(60, 300, TimeUnit.MILLISECONDS)
        }
        start()
        send("数数")
        see("一二三")
        driver.tap("停止")
        see("已中断")
        see("语音输入")
        assertFalse(driver.texts().any { "十" in it })
    }

    @Test fun quotaErrorOpensTheTopUpDialog() {
        // A 402 with free_quota_exhausted shows the server's message in a dialog whose button
        // leads to the credits page.
        wai.on("POST /api/v1/chat/completions", FakeWai.error("free_quota_exhausted", "今天用完了"), status = 402)
        start()
        send("在吗")
        see("额度用尽")
        see("今天用完了")
        driver.tap("去充值")
        see("credits 余额")
    }

    @Test fun expiredLoginLogsOut() {
        wai.on("POST /api/v1/chat/completions", FakeWai.error("unauthorized", ""), status = 401)
        start()
        send("在吗")
        see("登录已失效，请重新登录")
        see("没有账号？注册")
        // The 401 clears the saved token and returns to the login screen.
        assertEquals(null, store.token)
    }

    @Test fun networkFailureMarksTheReply() {
        // The connection is dropped after the request, so no reply arrives.
        wai.on("POST /api/v1/chat/completions") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        start()
        send("在吗")
        see("请求失败：连接中断")
        see("已中断")
        see("点击重试")
    }

    @Test fun messageMenuCopiesAndRegenerates() {
        start()
        send("在吗")
        see("你好，手表")
        driver.hold("你好，手表")
        driver.tap("复制")
        assertEquals("你好，手表", driver.clipboard())
        // The new stub answers only the regeneration.
        wai.on("POST /api/v1/chat/completions", FakeWai.sse("再答一次"))
        driver.hold("你好，手表")
        driver.tap("重新生成")
        see("再答一次")
        seeNot("你好，手表")
        assertEquals("c1", wai.bodies("POST /api/v1/chat/completions").last().getString("conversation_id"))
    }

    @Test fun regenerateCutsTheLaterTurns() {
        // Four stored turns; regenerating a2 must send only what came before it.
        store.saveHistory(ModelParser.messagesFromJson("""[{"role":"user","content":"u1"},
            {"role":"assistant","content":"a2"},{"role":"user","content":"u3"},{"role":"assistant","content":"a4"}]"""))
        start()
        driver.hold("a2")
        driver.tap("重新生成")
        see("你好，手表")
        val sent = wai.bodies("POST /api/v1/chat/completions").single().getJSONArray("messages")
        // Two entries are sent, with u1 second; u3 and a4 are also gone from the screen.
        assertEquals(2, sent.length())
        assertEquals("u1", sent.getJSONObject(1).getString("content"))
        assertTrue(driver.texts().none { it == "u3" || it == "a4" })
    }

    @Test fun maxTokensFollowTheTier() {
        start()
        send("免费")
        see("你好，手表")
        // 500 is free.max_output_tokens from /me for the free tier.
        assertEquals(500, wai.bodies("POST /api/v1/chat/completions").last().getInt("max_tokens"))
        driver.controller.pause().stop().destroy()
        // After the relaunch /me reports the paid tier. The expected 4000 is then the
        // max_output_tokens of the selected model, lite.
        wai.on("GET /api/v1/me", FakeWai.me(tier = "paid"))
        driver.launch(wai.url)
        compose.waitUntil(WearAiDriver.WAIT_MS) { store.tier == "paid" }
        send("付费")
        compose.waitUntil(WearAiDriver.WAIT_MS) { wai.count("POST /api/v1/chat/completions") > 1 }
        assertEquals(4000, wai.bodies("POST /api/v1/chat/completions").last().getInt("max_tokens"))
    }
}
