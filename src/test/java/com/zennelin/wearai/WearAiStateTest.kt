/*
 * Checks WearAiState against a FakeWai server, through a Store whose base URL points at that
 * server. It covers the label built from a quota reset time, and how a stored model id that the
 * server does not know gets replaced once the state refreshes.
 */
package com.zennelin.wearai

import com.zennelin.wearai.data.Store
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WearAiStateTest {
    private val wai = FakeWai()
    private val store = Store(RuntimeEnvironment.getApplication()).apply { baseUrl = wai.url }

    /**
     * Each test gets its own FakeWai, so its server is shut down after every test.
     */
    @After fun stop() = wai.server.shutdown()

    @Test fun resetTimeLabel() = runBlocking {
        val state = WearAiState(store, this)
        assertEquals("08:00 重置", state.formatResetsAt("2026-12-17T08:00:00+08:00"))
        // An hour of 24 rolls over to 00, and a date with no time comes back unchanged.
        assertEquals("00:30 重置", state.formatResetsAt("2026-12-16T24:30:00"))
        assertEquals("2026-12-17", state.formatResetsAt("2026-12-17"))
        assertEquals("", state.formatResetsAt(" "))
    }

    @Test fun selectedModelFallsBack() = runBlocking {
        store.saveSession("t1", "alice", "free")
        store.selectedModelId = "gone"
        // coroutineScope waits for the work the state starts in this scope, so the final check
        // sees what refresh saved.
        coroutineScope {
            val state = WearAiState(store, this)
            // Before refresh, an unknown stored id is shown as it is: the label equals the id,
            // with 4000 output tokens.
            assertEquals(listOf("gone", "gone", 4000), state.selectedModel.let { listOf(it.id, it.label, it.maxOutputTokens) })
            state.refresh()
        }
        assertEquals("lite", store.selectedModelId)
    }
}
