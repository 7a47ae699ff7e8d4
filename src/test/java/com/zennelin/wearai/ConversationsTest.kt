/*
 * Tests for conversation list flows: creating, opening and clearing the current conversation,
 * switching while a reply streams, and renaming and deleting through the long-press menu. Routes
 * for single conversations are stubbed per test on top of FakeWai's defaults.
 */
package com.zennelin.wearai

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConversationsTest : AppTest() {
    @Test fun newOpenAndFreshConversations() {
        wai.on("POST /api/v1/conversations", """{"conversation":{"id":"c9","title":"新对话"}}""")
        // c1 comes back with model plus, a system message and an aborted reply.
        wai.on("GET /api/v1/conversations/c1", """{"conversation":${FakeWai.CONVERSATION.replace("lite", "plus")},
            "messages":[{"role":"user","content":"旧问题"},{"role":"system","content":"x"},
                        {"role":"assistant","content":"旧回答","aborted":true}]}""")
        start()
        driver.tap("会话")
        see("第一次")
        driver.tap("新建")
        see("说点什么")
        // The new conversation is created with the selected model, lite.
        assertEquals("lite", wai.bodies("POST /api/v1/conversations").single().getString("model"))
        assertEquals("c9", store.currentConversationId)
        driver.tap("会话")
        driver.tap("第一次")
        see("旧回答")
        see("已中断")
        // Opening c1 adopts its model.
        assertEquals("plus", store.selectedModelId)
        // The system message is not kept in local history.
        assertEquals(listOf("旧问题", "旧回答"), store.loadHistory().map { it.content })
        driver.tap("会话")
        driver.tap("空白对话")
        see("说点什么")
        // The blank conversation has no id until a message creates one.
        assertNull(store.currentConversationId)
        driver.tap("会话")
        driver.tap("关闭")
        see("语音输入")
    }

    @Test fun openingAnotherConversationWhileAReplyStreamsKeepsIt() {
        wai.on("GET /api/v1/conversations/c1", """{"conversation":${FakeWai.CONVERSATION},
            "messages":[{"role":"user","content":"旧问题"},{"role":"assistant","content":"旧回答"}]}""")
        // The reply is held back until the other conversation is open, then streams.
        val opened = CountDownLatch(1)
        wai.on("POST /api/v1/chat/completions") {
            // Waits at most WAIT_MS, so a missed countDown only delays the reply. The stream
            // reports conversation c7 instead of c1.
            opened.await(WearAiDriver.WAIT_MS, TimeUnit.MILLISECONDS)
            MockResponse().setBody(FakeWai.sse("一二三", "四五六").replace("c1", "c7"))
        }
        start()
        send("数数")
        see("停止")
        driver.tap("会话")
        driver.tap("第一次")
        see("旧回答")
        opened.countDown()
        see("语音输入")
        // The reply for c7 arrives after c1 is open, yet c1 stays current and its history is
        // unchanged.
        assertEquals("c1", store.currentConversationId)
        assertEquals(listOf("旧问题", "旧回答"), store.loadHistory().map { it.content })
    }

    @Test fun renameAndDeleteFromTheMenu() {
        wai.on("PATCH /api/v1/conversations/c1", """{"conversation":{"id":"c1","title":"新标题"}}""")
        wai.on("DELETE /api/v1/conversations/c1", "{}")
        start()
        driver.tap("会话")
        driver.hold("第一次")
        driver.tap("重命名")
        see("重命名会话")
        // The rename field is found by the current title it shows.
        driver.type("第一次", "新标题")
        driver.tap("保存")
        see("新标题")
        assertEquals("新标题", wai.bodies("PATCH /api/v1/conversations/c1").single().getString("title"))
        driver.hold("新标题")
        driver.tap("删除")
        // The deleted entry is removed from the shown list, leaving the empty-state text.
        see("还没有云端会话\n发一条消息就会自动创建")
        assertEquals(1, wai.count("DELETE /api/v1/conversations/c1"))
    }
}
