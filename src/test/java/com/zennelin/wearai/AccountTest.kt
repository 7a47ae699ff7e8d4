/*
 * Tests for the account and model pages, reached by swiping left from the chat page, against
 * FakeWai's default /me and /models answers. They cover the quota and balance display, refresh,
 * copying the bind code, opening the sponsor page, redeeming a code, picking a model and logging
 * out.
 */
package com.zennelin.wearai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    @Test fun accountPageShowsQuotaAndCredits() {
        start()
        driver.swipe(left = true)
        // These come from the FakeWai.me defaults: 3 used of a limit of 20, and a reset time of
        // 08:00 in resets_at.
        for (text in listOf("alice", "免费档", "今日 3/20", "08:00 重置")) see(text)
        // node is used rather than see because it also matches content descriptions and scrolls
        // the value into view. 2.5 credits × 20000 tokens per credit = 50000, shown as 50k.
        driver.node("≈ 50k tokens")
        see("2.5")
        driver.tap("刷新")
        // One /me comes from start and one from the refresh tap, which makes two.
        compose.waitUntil(WearAiDriver.WAIT_MS) { wai.count("GET /api/v1/me") == 2 }
    }

    @Test fun bindCodeIsCopiedAndSponsorPageOpened() {
        start()
        driver.swipe(left = true)
        driver.hold("BIND42")
        assertEquals("BIND42", driver.clipboard())
        driver.node("已复制")
        driver.tap("赞助充值")
        assertEquals("https://sponsor.example/wai", driver.openedUrl())
    }

    @Test fun redeemAddsCredits() {
        wai.on("POST /api/v1/credits/redeem", """{"credits_added":10,"balance":{"balance":12.5}}""")
        start()
        driver.swipe(left = true)
        // The code is typed with surrounding spaces and in lower case. The body check below
        // expects it sent trimmed and upper-cased.
        driver.type("WAI-RDM-XXXX", " wai-abc ")
        driver.tap("兑换")
        see("兑换成功")
        // The message is built from credits_added 10 and balance 12.5 in the stubbed answer.
        see("+10 credits，当前余额 12.5")
        assertEquals("WAI-ABC", wai.bodies("POST /api/v1/credits/redeem").single().getString("code"))
        driver.tap("好的")
        seeNot("兑换成功")
    }

    @Test fun redeemRefusalsAreExplained() {
        wai.on("POST /api/v1/credits/redeem", FakeWai.error("invalid_request", "bad code"), status = 400)
        start()
        driver.swipe(left = true)
        driver.tap("兑换")
        see("请输入兑换码")
        // An empty code is refused on the watch, so no request is sent.
        assertEquals(0, wai.count("POST /api/v1/credits/redeem"))
        driver.type("WAI-RDM-XXXX", "nope")
        driver.tap("兑换")
        see("兑换码无效或已使用")
    }

    @Test fun modelsPageSelectsAModel() {
        // Set before launch, so the model change is patched onto conversation c1.
        store.currentConversationId = "c1"
        wai.on("PATCH /api/v1/conversations/c1", """{"conversation":${FakeWai.CONVERSATION}}""")
        start()
        driver.swipe(left = true)
        driver.swipe(left = true)
        // Tokens per credit are tokens_per_credit divided by the multiplier: 20000 / 1 = 20k for
        // Lite and 20000 / 2.5 = 8k for Plus. Plus has free_allowed false, which is why the
        // credits note appears.
        for (text in listOf("Lite", "×1 · 1 credit≈20k tokens", "Plus", "×2.5 · 1 credit≈8k tokens", "需 credits")) see(text)
        driver.tap("Plus")
        compose.waitUntil(WearAiDriver.WAIT_MS) { wai.count("PATCH /api/v1/conversations/c1") == 1 }
        assertEquals("plus", wai.bodies("PATCH /api/v1/conversations/c1").single().getString("model"))
        assertEquals("plus", store.selectedModelId)
    }

    @Test fun logoutClearsTheSession() {
        store.currentConversationId = "c1"
        start()
        driver.swipe(left = true)
        driver.tap("退出登录")
        see("将清除本机登录状态与当前对话，确定退出？")
        // Cancelling first shows that the dialog closes without logging out; only the second
        // attempt confirms.
        driver.tap("取消")
        seeNot("确定退出")
        driver.tap("退出登录")
        driver.tap("退出")
        see("没有账号？注册")
        assertNull(store.token)
        assertNull(store.currentConversationId)
        assertTrue(store.loadConversations().isEmpty())
    }
}
