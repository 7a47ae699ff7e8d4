package com.zennelin.wearai

import com.zennelin.wearai.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StartAndAuthTest : AppTest() {
    @Test fun startShowsLoginScreen() {
        driver.launch()
        for (text in listOf("WearAI", "用户名", "密码（≥8 位）", "登录")) see(text)
        driver.node(Store.DEFAULT_BASE_URL)
    }

    @Test fun serverAddressIsNormalisedAndKept() {
        start(loggedIn = false)
        driver.tap(wai.url)
        driver.swipe(left = false)
        see("没有账号？注册")
        driver.tap(wai.url)
        see("服务器设置")
        driver.type(wai.url, " ${wai.url.removePrefix("http://")}/ ")
        driver.tap("保存")
        driver.node(wai.url)
        assertEquals(wai.url, store.baseUrl)
        driver.type("用户名", "alice")
        driver.type("密码（≥8 位）", "password1")
        driver.tap("登录")
        see("说点什么")
    }

    @Test fun loginReachesChatPage() {
        start(loggedIn = false)
        driver.type("用户名", " alice ")
        driver.type("密码（≥8 位）", "password1")
        driver.tap("登录")
        see("说点什么")
        assertEquals("alice", wai.bodies("POST /api/v1/auth/login").single().getString("username"))
        assertEquals("t1", store.token)
    }

    @Test fun registerShowsTheServersMessage() {
        wai.on("POST /api/v1/auth/register", FakeWai.error("username_taken", ""), status = 409)
        start(loggedIn = false)
        driver.tap("没有账号？注册")
        driver.type("用户名", "alice")
        driver.type("密码（≥8 位）", "password1")
        driver.tap("注册")
        see("用户名已被占用")
        assertNull(store.token)
    }

    @Test fun shortUserOrPasswordIsRefusedBeforeAnyRequest() {
        start(loggedIn = false)
        driver.type("用户名", "ab")
        driver.type("密码（≥8 位）", "password1")
        driver.tap("登录")
        see("用户名至少 3 位（字母/数字/_.-）")
        driver.type("ab", "abc")
        driver.type("•••••••••", "passwor")
        driver.tap("登录")
        see("密码至少 8 位")
        assertEquals(0, wai.requests.size)
    }
}
