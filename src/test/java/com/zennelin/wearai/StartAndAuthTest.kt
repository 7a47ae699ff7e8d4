/*
 * Tests for the login screen: the default server address, editing and keeping it, logging in, a
 * register error and local validation. Most tests start logged out, so the app shows the login
 * form first.
 */
package com.zennelin.wearai

import com.zennelin.wearai.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StartAndAuthTest : AppTest() {
    @Test fun startShowsLoginScreen() {
        // Launched without a server address, the app shows the default one.
        driver.launch()
        for (text in listOf("WearAI", "用户名", "密码（≥8 位）", "登录")) see(text)
        driver.node(Store.DEFAULT_BASE_URL)
    }

    @Test fun serverAddressIsNormalisedAndKept() {
        driver.launch()
        driver.tap(Store.DEFAULT_BASE_URL)
        // A right swipe closes the server editor.
        driver.swipe(left = false)
        see("没有账号？注册")
        driver.tap(Store.DEFAULT_BASE_URL)
        see("服务器设置")
        driver.type(Store.DEFAULT_BASE_URL, " ${wai.url.removePrefix("http://")}/ ")
        driver.tap("保存")
        assertEquals(wai.url, store.baseUrl)
        submit("alice", "password1")
        see("说点什么")
        driver.controller.pause().stop().destroy()
        // Only the token is cleared, so the relaunch shows the login screen with the kept address.
        store.token = null
        driver.launch()
        driver.node(wai.url)
    }

    @Test fun loginReachesChatPage() {
        start(loggedIn = false)
        // The username is sent trimmed.
        submit(" alice ", "password1")
        see("说点什么")
        assertEquals("alice", wai.bodies("POST /api/v1/auth/login").single().getString("username"))
        assertEquals("t1", store.token)
    }

    @Test fun registerShowsTheServersMessage() {
        wai.on("POST /api/v1/auth/register", FakeWai.error("username_taken", ""), status = 409)
        start(loggedIn = false)
        driver.tap("没有账号？注册")
        submit("alice", "password1", "注册")
        // A 409 with username_taken is shown as this message.
        see("用户名已被占用")
        assertNull(store.token)
    }

    @Test fun shortUserOrPasswordIsRefusedBeforeAnyRequest() {
        start(loggedIn = false)
        submit("ab", "password1")
        see("用户名至少 3 位（字母/数字/_.-）")
        driver.type("ab", "abc")
        // The password field now shows its 9 characters as dots, and that is how it is found. The
        // 7 characters typed are too short.
        driver.type("•••••••••", "passwor")
        driver.tap("登录")
        see("密码至少 8 位")
        assertEquals(0, wai.requests.size)
    }

    private fun submit(user: String, password: String, button: String = "登录") {
        driver.type("用户名", user)
        driver.type("密码（≥8 位）", password)
        driver.tap(button)
    }
}
