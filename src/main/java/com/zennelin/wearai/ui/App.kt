/*
 * Renders the root watch screen from a shared WearAiState. It picks one full-screen page (server
 * editor, conversations, login, or a three-page swipe pager), then draws the keyboard, dialog,
 * conversation menu, copy menu and error strip above it in that order. User actions are passed to
 * the state object, and haptics fire when streaming ends, when an error appears and on taps. The
 * pager's position and state.page are kept in sync in both directions, and leaving the composition
 * stops streaming.
 */
package com.zennelin.wearai.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.zennelin.wearai.WearAiState
import com.zennelin.wearai.ui.theme.WaiColors

@Composable
fun WearAiApp(state: WearAiState) {
    val haptics = rememberHaptics()
    val context = LocalContext.current
    // Remembers the previous streaming flag so the effect catches only the true-to-false edge; on
    // first composition both are false, so nothing buzzes.
    var wasStreaming by remember { mutableStateOf(false) }
    LaunchedEffect(state.streaming) {
        if (wasStreaming && !state.streaming) haptics.confirm()
        wasStreaming = state.streaming
    }
    LaunchedEffect(state.errorText) {
        // Keyed on the text, so the error buzz repeats only when the message changes; null or
        // blank text runs the effect silently.
        if (!state.errorText.isNullOrBlank()) haptics.error()
    }
    DisposableEffect(Unit) {
        onDispose { state.stopStreaming() }
    }

    Box(Modifier.fillMaxSize().background(WaiColors.background), contentAlignment = Alignment.TopStart) {
        // Branch order sets priority: the server editor beats conversations, and both show even
        // when logged out.
        when {
            state.serverEditorOpen -> ServerSettingsPage(state, haptics)
            state.conversationsOpen -> ConversationsPage(state, haptics)
            !state.isLoggedIn -> LoginScreen(state, haptics)
            else -> MainPager(state, haptics)
        }
        state.keyboard?.let { ime ->
            KeyboardPage(ime, haptics, onClose = { state.dismissKeyboard() })
        }
        state.dialog?.let { dialog ->
            WaiDialogOverlay(
                dialog = dialog,
                onDismiss = { state.dismissDialog() },
            )
        }
        // If no conversation matches the id, no menu is drawn although the id stays set.
        state.conversationMenuId?.let { id ->
            state.conversations.firstOrNull { it.id == id }?.let { conversation ->
                ConversationMenuOverlay(
                    title = conversation.displayTitle,
                    onRename = {
                        haptics.tap()
                        state.requestRenameConversation(id)
                    },
                    onDelete = {
                        haptics.tap()
                        state.deleteConversation(id)
                    },
                    onDismiss = { state.closeConversationMenu() },
                )
            }
        }
        state.copyMenuMessageId?.let { id ->
            CopyMenuOverlay(
                onCopy = {
                    copyText(context, state.messageText(id))
                    state.closeCopyMenu()
                    haptics.confirm()
                },
                onRegenerate = {
                    haptics.tap()
                    state.regenerate(id)
                },
                onDismiss = { state.closeCopyMenu() },
            )
        }
        state.errorText?.let { err ->
            ErrorStrip(
                text = err,
                retryable = state.errorRetryable,
                onTap = {
                    haptics.tap()
                    if (state.errorRetryable) state.retry() else state.dismissError()
                },
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

@Composable
private fun MainPager(state: WearAiState, haptics: Haptics) {
    // Starts on the state's page, so coming back from conversations keeps the account or models page.
    val pagerState = rememberPagerState(initialPage = state.page, pageCount = { 3 })
    // Pushes page changes made through state into the pager; runCatching drops any exception from
    // the scroll, including cancellation when the key changes again.
    LaunchedEffect(state.page) {
        if (pagerState.currentPage != state.page) runCatching { pagerState.scrollToPage(state.page) }
    }
    // Reports swipes to state only once the pager settles. The inequality checks in both effects
    // stop them from re-triggering each other.
    LaunchedEffect(pagerState.settledPage) {
        if (state.page != pagerState.settledPage) state.goToPage(pagerState.settledPage)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            when (page) {
                0 -> ChatPage(state, haptics)
                1 -> AccountPage(state, haptics)
                else -> ModelsPage(state, haptics)
            }
        }
        // Follows currentPage, which updates mid-swipe, unlike the settled page sent to state.
        PageDots(
            page = pagerState.currentPage,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp),
        )
    }
}

private fun copyText(context: Context, text: String) {
    // Blank text copies nothing and leaves the clipboard untouched.
    if (text.isBlank()) return
    // Any failure getting or setting the clipboard is swallowed, so the copy fails silently.
    runCatching {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("WearAI", text))
    }
}
