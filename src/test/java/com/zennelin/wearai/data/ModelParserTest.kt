/*
 * Tests ModelParser's JSON handling on small hand-written inputs. It covers defaults for missing
 * or bad fields, dropping of entries with blank ids, nested values, error bodies, and the round
 * trip of stored chat history, which is trimmed to its newest forty messages.
 */
package com.zennelin.wearai.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelParserTest {
    @Test fun missingFieldsTakeTheirDefaults() {
        // A blank tier is read as "free".
        val account = ModelParser.parseAccount(JSONObject("""{"user":{"tier":" "}}"""))
        assertEquals("free", account.user.tier)
        assertFalse(account.free.available)
        assertEquals(1, account.free.limit)
        assertEquals(1000, account.free.maxOutputTokens)
        assertEquals(20_000L, account.billing.tokensPerCredit)
        // A tokens_per_credit of 0 is raised to 1.
        assertEquals(1L, ModelParser.parseBilling(JSONObject("""{"tokens_per_credit":0}""")).tokensPerCredit)
        // An empty wai object yields no chat billing at all.
        assertNull(ModelParser.parseChatBilling(JSONObject("""{"wai":{}}""")))
    }

    @Test fun modelsWithBlankIdsAreDropped() {
        // The entry with a blank id and the bare string are both dropped. The label falls back to
        // the id.
        val models = ModelParser.parseModels(JSONObject("""{"models":[{"id":" "},"x",{"id":"m","multiplier":2.5}]}""")).models
        assertEquals(listOf("m"), models.map { it.id })
        assertEquals("m", models[0].label)
        // 20,000 tokens per credit divided by a multiplier of 2.5 gives 8,000 tokens, shown as
        // "8k".
        assertEquals("×2.5 · 1 credit≈8k tokens", models[0].multiplierLabel())
        // Conversations with an empty or missing id are dropped.
        assertTrue(ModelParser.parseConversations(JSONObject("""{"conversations":[{"id":""},{"title":"t"}]}""")).isEmpty())
    }

    @Test fun redeemReadsTheNestedBalance() {
        // The balance is read from inside the nested "balance" object.
        val res = ModelParser.parseRedeem(JSONObject("""{"credits_added":10,"balance":{"balance":12.5}}"""))
        assertEquals(RedeemResult(10.0, 12.5), res)
    }

    @Test fun errorBodies() {
        // A non-JSON body gives code http_error, an empty message and no detail. A top-level
        // message is still picked up.
        assertEquals(Triple("http_error", "", null), ModelParser.parseErrorBody("<html>"))
        assertEquals(Triple("http_error", "top", null), ModelParser.parseErrorBody("""{"message":"top"}"""))
        val (code, message, detail) = ModelParser.parseErrorBody("""{"error":{"code":"c","message":"m","detail":{"k":1}}}""")
        assertEquals(listOf("c", "m", 1), listOf(code, message, detail!!.getInt("k")))
    }

    @Test fun storedHistoryIsTrimmedAndRenumbered() {
        // 46 messages go in. The blank last one is dropped, which leaves 45, and only the newest
        // 40 (m6 to m45) are kept.
        val stored = (1..45).map { ChatMessage(it.toLong(), if (it % 2 == 1) "user" else "assistant", "m$it") } +
            ChatMessage(99, "assistant", " ")
        val loaded = ModelParser.messagesFromJson(ModelParser.messagesToJson(stored))
        assertEquals(40, loaded.size)
        assertEquals(6L to "m6", loaded.first().id to loaded.first().content)
        assertEquals(45L to "m45", loaded.last().id to loaded.last().content)
        // Text that is not JSON loads as an empty history.
        assertTrue(ModelParser.messagesFromJson("not json").isEmpty())
    }

    @Test fun conversationMessagesKeepUserAndAssistantOnly() {
        val msgs = ModelParser.parseConversationMessages(JSONObject("""{"messages":[
            {"role":"system","content":"s"},{"role":"user","content":" "},{"role":"user","content":"q"},
            {"role":"assistant","content":"a","aborted":true}]}"""))
        // The system message and the blank user message are dropped, and the rest are numbered
        // from 1. An "aborted" flag becomes interrupted.
        assertEquals(listOf(1L to "q", 2L to "a"), msgs.map { it.id to it.content })
        assertEquals(listOf(false, true), msgs.map { it.interrupted })
    }
}
