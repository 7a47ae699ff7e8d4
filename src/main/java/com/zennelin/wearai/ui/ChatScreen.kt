/*
 * Renders a watch chat page: a clock strip, a header with the conversation title and a
 * conversations link, a scrolling message list, and a bottom button that either stops a streaming
 * reply or starts speech recognition. Every value shown comes from the shared WearAiState, and
 * every action calls back into it, such as opening the copy menu, stopping a stream or accepting
 * recognized speech. ChatPage owns the list scroll state and the speech-recognition launcher, and
 * passes the mic callback down to ChatInputBar, so the launcher is registered at page level before
 * any press can use it. Each button press and long press fires a haptic tap before its state call.
 */
package com.zennelin.wearai.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TimeText
import com.zennelin.wearai.WearAiState
import com.zennelin.wearai.data.ChatMessage
import com.zennelin.wearai.data.trimNumber
import com.zennelin.wearai.data.humanTokens
import com.zennelin.wearai.ui.theme.WaiColors
import com.zennelin.wearai.ui.theme.WaiDimen
import com.zennelin.wearai.ui.theme.WaiShape
import com.zennelin.wearai.ui.theme.WaiType

// ── Chat ────────────────────────────────────────────────────────────────

@Composable
fun ChatPage(state: WearAiState, haptics: Haptics, modifier: Modifier = Modifier) {
    // One list state is shared by the auto-scroll effect, the rotary modifier and the LazyColumn,
    // so all three move the same list.
    val listState = rememberLazyListState()
    val rotary = rememberRotaryScrollModifier(listState)
    val context = LocalContext.current

    val lastMessage = state.messages.lastOrNull()
    // The effect restarts when the message count changes or the last message's text length
    // changes, so a reply that grows while streaming keeps the newest bubble in view. For example,
    // going from 3 to 4 messages or the last reply growing from 10 to 25 characters both rerun the
    // scroll.
    LaunchedEffect(state.messages.size, lastMessage?.content?.length ?: 0) {
        // Guard: an empty list has no last index to scroll to.
        if (state.messages.isNotEmpty()) runCatching { listState.animateScrollToItem(state.messages.lastIndex) }
    }

    // The launcher is registered during composition; its callback runs when the recognizer
    // activity returns, whether it succeeded or not.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognition candidate is used; missing data or an empty result list
            // yields an empty string, which is still passed to acceptVoiceText.
            val text = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull() ?: ""
            state.acceptVoiceText(text)
        } else {
            // Any non-OK result, including a user cancel, shows an error and switches the chat to
            // keyboard input.
            state.showError("没有听清，已切到键盘输入")
            state.openChatKeyboard()
        }
    }

    // Checks that some activity can handle the recognition intent before launching. If none can,
    // or if launching throws, control goes to state.voiceFallback, so both failure paths end in
    // the same fallback.
    val onMic: () -> Unit = {
        haptics.tap()
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "说点什么")
            // Asking for a single result matches the firstOrNull read in the launcher callback.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        val available = intent.resolveActivity(context.packageManager) != null
        Log.i("WearAI", "voice input: recognizer available=$available")
        if (!available) state.voiceFallback()
        else runCatching { voiceLauncher.launch(intent) }
            .onFailure {
                // Only the exception's class name is logged, not its message.
                Log.i("WearAI", "voice input: launch failed: ${it.javaClass.simpleName}")
                state.voiceFallback()
            }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // ScreenScaffold takes its own scroll state here; the message list scrolls through
        // listState instead.
        val scaffoldScroll = rememberScrollState()
        ScreenScaffold(
            scrollState = scaffoldScroll,
            modifier = Modifier
                .fillMaxSize()
                .background(WaiColors.background),
            contentPadding = PaddingValues(0.dp),
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A fixed 24dp strip hosts the clock; the unbounded wrapContentHeight lets
                // TimeText measure taller than 24dp and stay top-aligned instead of being squeezed
                // to the strip.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(24.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    TimeText(Modifier.wrapContentHeight(Alignment.Top, unbounded = true))
                }

                ChatHeader(state = state, haptics = haptics)

                // weight(1f) gives the list all height left between the header and the 76dp input
                // area, which keeps the input button at the bottom of the page.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(
                        start = WaiDimen.pagePadding,
                        end = WaiDimen.pagePadding,
                        top = 2.dp,
                        bottom = 6.dp,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .then(rotary),
                ) {
                    if (state.messages.isEmpty()) {
                        // With no messages, a single keyed item fills the list's viewport so the
                        // hint is centered in the visible area rather than at the top.
                        item(key = "empty") {
                            Box(
                                modifier = Modifier
                                    .fillParentMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                EmptyChatHint(state = state)
                            }
                        }
                    } else {
                        // Keying by message id keeps each bubble's identity while streaming
                        // rewrites its content; LazyColumn requires these keys to be unique and
                        // fails on duplicates.
                        items(
                            state.messages,
                            key = { it.id },
                        ) { message ->
                            MessageBubble(
                                message = message,
                                onLongPress = {
                                    haptics.tap()
                                    state.openCopyMenu(message.id)
                                },
                            )
                        }
                    }
                }

                // Input bar with the button aligned to the top center.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(76.dp)
                        // Transparent → opaque over the first 35%.
                        .background(
                            Brush.verticalGradient(
                                colorStops = arrayOf(
                                    0f to Color.Transparent,
                                    0.35f to WaiColors.background,
                                    1f to WaiColors.background,
                                ),
                            ),
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The button is pinned to the top center of the 76dp box, 6dp down.
                    ChatInputBar(
                        state = state,
                        haptics = haptics,
                        onMic = onMic,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 6.dp),
                    )
                }
            }
        }
    }
}

/**
 * Lays out the title at the start and the conversations link at the end through SpaceBetween. The
 * title is capped at 160dp and cut to one ellipsized line, so a long title cannot push the link
 * off the row.
 */
@Composable
private fun ChatHeader(
    state: WearAiState,
    haptics: Haptics,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = WaiDimen.pagePadding, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Compact conversation title (truncated).
        Text(
            text = state.currentConversationTitle,
            color = WaiColors.textPrimary,
            fontSize = WaiType.body,
            fontWeight = WaiType.medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier
                .widthIn(max = 160.dp)
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
        // Keyed on state and haptics, the same click lambda is reused across recompositions until
        // either object changes.
        val openConversations = remember(state, haptics) {
            {
                haptics.tap()
                state.openConversations()
            }
        }
        // Clipping before clickable makes the touch ripple follow the button shape.
        Text(
            text = "会话",
            color = WaiColors.accent,
            fontSize = WaiType.caption,
            modifier = Modifier
                .clip(WaiShape.button)
                .clickable(onClick = openConversations)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

/**
 * Shown only when the message list is empty. It stacks a prompt, a usage line, and a token line.
 */
@Composable
private fun EmptyChatHint(
    state: WearAiState,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "说点什么",
            color = WaiColors.textSecondary,
            fontSize = WaiType.title,
            fontWeight = WaiType.medium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        // Only a tier of exactly "paid" shows the credit balance through trimNumber. Any other
        // tier value shows the free counter as used/limit, e.g. "3/10".
        val statusLine = if (state.tier == "paid") {
            "credits ${trimNumber(state.creditsBalance)}"
        } else {
            "今日 ${state.freeUsed}/${state.freeLimit} 免费"
        }
        // The selected model's label follows the usage line after a middle dot.
        Text(
            text = "$statusLine · ${state.selectedModel.label}",
            color = WaiColors.textHint,
            fontSize = WaiType.caption,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        // The token count is formatted through humanTokens before display.
        Text(
            text = "悬停 ${humanTokens(state.creditsTokens)} tokens",
            color = WaiColors.textHint,
            fontSize = WaiType.caption,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * User messages are aligned to the end with an accent fill and border; all others are aligned to
 * the start on the card surface. The shape also differs per sender.
 */
@Composable
private fun MessageBubble(
    message: ChatMessage,
    onLongPress: () -> Unit,
) {
    val alignment = if (message.isUser) Arrangement.End else Arrangement.Start
    val shape = if (message.isUser) WaiShape.bubbleUser else WaiShape.bubbleAi

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = alignment,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (message.isUser) Alignment.End else Alignment.Start,
        ) {
            // Three cases: text present shows a bubble; empty text while streaming shows a
            // dots-only bubble; empty text not streaming shows no bubble at all.
            if (message.content.isNotEmpty()) {
                // The bubble is at most 180dp wide and is clipped before its background so the
                // fill takes the bubble shape. combinedClickable needs an onClick, so a remembered
                // no-op is passed and only the long press acts. Long press is therefore only
                // available on bubbles with text.
                Box(
                    modifier = Modifier
                        .widthIn(max = 180.dp)
                        .clip(shape)
                        .then(
                            if (message.isUser) {
                                Modifier
                                    .background(WaiColors.accent20)
                                    .border(1.dp, WaiColors.accent, shape)
                            } else {
                                Modifier.background(WaiColors.surfaceCard)
                            },
                        )
                        .combinedClickable(
                            onClick = remember { {} },
                            onLongClick = onLongPress,
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = message.content,
                        color = WaiColors.textPrimary,
                        fontSize = WaiType.body,
                        lineHeight = WaiType.bodyLineHeight,
                    )
                }
            } else if (message.streaming) {
                // Empty + streaming → show the streaming-dots indicator.
                Box(
                    modifier = Modifier
                        .clip(shape)
                        .background(WaiColors.surfaceCard)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    StreamingDots()
                }
            }

            // A message that is streaming and already has text gets dots below its bubble as well,
            // so streaming is marked whether or not text has arrived.
            if (message.streaming && message.content.isNotEmpty()) {
                StreamingDots(modifier = Modifier.padding(start = 6.dp, top = 1.dp))
            }
            // The interrupted label is checked separately from the bubble cases, so it appears
            // even when the content is empty.
            if (message.interrupted) {
                Text(
                    text = "已中断",
                    color = WaiColors.textHint,
                    fontSize = WaiType.caption,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

// Stop button while a reply is streaming, otherwise the voice-input mic.
@Composable
private fun ChatInputBar(
    state: WearAiState,
    haptics: Haptics,
    onMic: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The button swaps whenever state.streaming changes. The stop button taps and then calls
        // stopStreaming; the mic button passes onMic straight through, since onMic fires its own
        // haptic tap.
        if (state.streaming) {
            CircleButton(
                text = "停止",
                onClick = { haptics.tap(); state.stopStreaming() },
                size = WaiDimen.roundButton,
                containerColor = WaiColors.accentDark,
            ) {
                Text(text = "■", color = WaiColors.textPrimary)
            }
        } else {
            CircleButton(
                text = "语音输入",
                onClick = onMic,
                size = WaiDimen.roundButton,
                containerColor = WaiColors.accent,
            ) {
                Text(text = "🎤", color = WaiColors.textPrimary)
            }
        }
    }
}
