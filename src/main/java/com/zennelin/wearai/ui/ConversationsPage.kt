/*
 * Renders a scrollable watch page that lists cloud conversations held in WearAiState and sends
 * button and row actions back to that state object, each after a haptic cue. ConversationsPage
 * reads conversations, currentConversationId and conversationBusy. It builds a header, two action
 * pills, and then either an empty-state hint or one ConversationRow per entry. ConversationRow
 * keeps no state of its own: it receives a selected flag and two callbacks, so opening a
 * conversation and requesting its menu are both decided inside WearAiState.
 */
package com.zennelin.wearai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TimeText
import com.zennelin.wearai.WearAiState
import com.zennelin.wearai.data.Conversation
import com.zennelin.wearai.ui.theme.WaiColors
import com.zennelin.wearai.ui.theme.WaiDimen
import com.zennelin.wearai.ui.theme.WaiShape
import com.zennelin.wearai.ui.theme.WaiType

/**
 * Conversation list page: header with title + "关闭", "新建"/"空白对话" actions, the cloud list with
 * the active conversation highlighted, and a hint when the list is empty. Row tap opens, long-press
 * requests the conversation menu.
 */
@Composable
fun ConversationsPage(state: WearAiState, haptics: Haptics) {
    // One scroll state drives both ScreenScaffold and the Column's verticalScroll, so the
    // scaffold's scroll-linked decorations follow the real list position.
    val scroll = rememberScrollState()
    ScreenScaffold(
        scrollState = scroll,
        modifier = Modifier.fillMaxSize().background(WaiColors.background),
        contentPadding = PaddingValues(0.dp),
    ) {
        // padding(it) comes after verticalScroll, so the scaffold insets scroll along with the
        // content instead of shrinking the viewport.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(it)
                .padding(horizontal = WaiDimen.pagePadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // TimeText sits inside the scrolled column, so it moves off screen as the list
            // scrolls. The unbounded top-aligned wrap lets it draw taller than the 24dp box
            // without pushing the header down.
            Box(modifier = Modifier.fillMaxWidth().height(24.dp), contentAlignment = Alignment.TopCenter) {
                TimeText(Modifier.wrapContentHeight(Alignment.Top, unbounded = true))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "会话", color = WaiColors.textPrimary, fontSize = WaiType.title,
                    fontWeight = WaiType.medium)
                // clip comes before combinedClickable, so the press ripple takes the button shape.
                // The padding comes after the click handler, so it enlarges the touch target.
                Text(
                    text = "关闭", color = WaiColors.textSecondary, fontSize = WaiType.caption,
                    modifier = Modifier.clip(WaiShape.button).combinedClickable(
                        onClick = { haptics.tap(); state.closeConversations() }, onLongClick = {},
                    ).padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                // Only the label changes while conversationBusy is true. The click handler stays
                // attached, so newConversation can still be called while busy, and any guard
                // against that must live in WearAiState.
                PillButton(if (state.conversationBusy) "处理中…" else "新建",
                    onClick = { haptics.tap(); state.newConversation() })
                PillButton("空白对话",
                    onClick = { haptics.tap(); state.startFreshConversation() })
            }
            Spacer(Modifier.height(8.dp))
            // An empty list shows only this hint, and the pills above stay usable.
            if (state.conversations.isEmpty()) {
                Text(
                    text = "还没有云端会话\n发一条消息就会自动创建", color = WaiColors.textHint,
                    fontSize = WaiType.caption, modifier = Modifier.padding(top = 20.dp),
                )
            } else {
                // Rows are composed eagerly, all at once, with forEach. A row is highlighted only
                // when its id equals currentConversationId, so if no id matches, no row is
                // highlighted.
                state.conversations.forEach { conv ->
                    val selected = conv.id == state.currentConversationId
                    // A tap gives a light haptic and opens the conversation by id. A long press
                    // gives the confirm haptic and only requests the menu; this page does not show
                    // the menu itself.
                    ConversationRow(
                        conversation = conv, selected = selected,
                        onClick = { haptics.tap(); state.openConversation(conv.id) },
                        onLongPress = {
                            haptics.confirm()
                            state.requestConversationMenu(conv.id)
                        },
                    )
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}

@Composable
private fun ConversationRow(
    conversation: Conversation,
    selected: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    // The background is chosen after clipping, so the selected tint and the card colour both
    // follow the cardSmall shape.
    Column(
        modifier = Modifier.fillMaxWidth().clip(WaiShape.cardSmall)
            .background(if (selected) WaiColors.accent10 else WaiColors.surfaceCard)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(horizontal = WaiDimen.listItemPaddingH, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot takes 6dp plus 6dp of end padding, so the title shifts right only on the
            // selected row.
            if (selected) {
                // Accent dot marking the active conversation
                Box(
                    modifier = Modifier.padding(end = 6.dp).height(6.dp).widthIn(min = 6.dp)
                        .clip(WaiShape.button).background(WaiColors.accent)
                )
            }
            // The 170dp cap keeps the title to one ellipsized line, with or without the dot.
            Text(text = conversation.displayTitle, color = WaiColors.textPrimary, fontSize = WaiType.body,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 170.dp))
        }
        // A blank preview adds no line at all, so such rows are shorter.
        if (conversation.preview.isNotBlank()) {
            Text(text = conversation.preview, color = WaiColors.textHint, fontSize = WaiType.caption,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        }
        if (conversation.messageCount > 0) {
            // For example, 3 messages with a blank model give "3 条消息 · —". Rows with zero messages
            // skip this line entirely.
            val meta = "${conversation.messageCount} 条消息 · ${conversation.model.ifBlank { "—" }}"
            Text(text = meta, color = WaiColors.textHint, fontSize = WaiType.caption,
                modifier = Modifier.padding(top = 1.dp), maxLines = 1)
        }
    }
}
