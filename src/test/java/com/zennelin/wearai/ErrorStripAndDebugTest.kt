/*
 * Tests for the network error strip (retry by tap, hidden after about four seconds) and for the
 * wai_cmd intent commands, which act only when the install is marked debuggable.
 */
package com.zennelin.wearai

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorStripAndDebugTest : AppTest() {
    @Test fun errorStripRetriesOrHidesAfterFourSeconds() {
        wai.on("GET /api/v1/me") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        // /me is the request to wait for because it is the one that fails.
        start(lastRequest = "GET /api/v1/me")
        see("网络连接失败，请检查网络或服务器地址")
        see("点击重试")
        val before = wai.count("GET /api/v1/me")
        driver.tap("点击重试")
        // The tap sends another /me, which fails again and brings the strip back.
        compose.waitUntil(WearAiDriver.WAIT_MS) { wai.count("GET /api/v1/me") > before }
        see("网络连接失败，请检查网络或服务器地址")
        compose.mainClock.advanceTimeBy(3_000)
        see("网络连接失败，请检查网络或服务器地址")
        // 3000 + 1100 = 4100 ms of virtual time: the strip is still shown at 3 s and gone after 4
        // s.
        compose.mainClock.advanceTimeBy(1_100)
        seeNot("网络连接失败")
    }

    @Test fun debugCommandsDriveTheState() {
        start(loggedIn = false)
        // A blank command changes nothing, and the commands that follow must still work.
        driver.command("  ")
        driver.command("login", "user" to "alice", "pass" to "password1")
        see("说点什么")
        driver.command("page", "page" to "1")
        see("免费额度")
        driver.command("send", "text" to "命令发的")
        driver.command("page", "page" to "0")
        see("你好，手表")
        assertEquals("命令发的", wai.bodies("POST /api/v1/chat/completions").single()
            .getJSONArray("messages").getJSONObject(1).getString("content"))
    }

    @Test fun debugCommandsAreIgnoredUnlessDebuggable() {
        start(loggedIn = false, debuggable = false)
        driver.command("login", "user" to "alice", "pass" to "password1")
        driver.command("register", "user" to "alice", "pass" to "password1")
        see("没有账号？注册")
        // With the debuggable flag unset, neither login nor register sends any request.
        assertEquals(0, wai.requests.size)
    }
}
