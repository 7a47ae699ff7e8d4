/*
 * Logs in or registers, then stores the new session, clears the chat history, resets paging and
 * refreshes, showing any failure as an error message.
 */
package com.zennelin.wearai

import com.zennelin.wearai.data.ApiException
import java.util.concurrent.CancellationException

suspend fun WearAiState.submitAuth(register: Boolean, user: String, password: String) {
    try {
        val res = if (register) api.register(user, password) else api.login(user, password)
        // A blank token is raised as ApiException so it reaches the same error display as server
        // errors.
        if (res.token.isBlank()) throw ApiException("empty_token", "服务端没有返回登录凭证")
        token = res.token
        username = res.user.username.ifBlank { user }
        tier = res.user.tier
        store.saveSession(res.token, username, tier)
        messages = emptyList(); store.saveHistory(emptyList()); idSeq = 1
        page = 0
        refresh()
    } catch (e: ApiException) {
        showError(e.message)
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown, and the finally block still clears authBusy.
        throw e
    } catch (e: Exception) {
        showError("请求失败：${e.message ?: "未知错误"}")
    } finally { authBusy = false }
}
