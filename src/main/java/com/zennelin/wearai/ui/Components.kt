/*
 * Compose pieces shared by the watch screens: two input modifiers (crown rotation and right
 * swipe), a red error strip, page dots, three modal overlays and the buttons and shapes they are
 * drawn with. Every overlay goes through the private Scrim. Scrim covers the screen, centres a
 * rounded card and calls onDismiss on a tap on its backdrop or on a right swipe. The card's rows
 * are Text and PillButton. Colours, sizes and shapes all come from the WaiColors, WaiDimen,
 * WaiShape and WaiType objects, so visual changes belong there.
 */
package com.zennelin.wearai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Text
import com.zennelin.wearai.ui.theme.WaiColors
import com.zennelin.wearai.ui.theme.WaiDimen
import com.zennelin.wearai.ui.theme.WaiShape
import com.zennelin.wearai.ui.theme.WaiType
import kotlinx.coroutines.launch

/**
 * Gives callers one Haptics per hosting view. remember is keyed on LocalView, so the instance
 * survives recomposition and is rebuilt only when the composable ends up in a different view.
 */
@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    return remember(view) { Haptics(view) }
}

/** 表冠旋转：请求焦点以接收旋转事件，每个事件的纵向像素交给 [rotaryScroll]。 */
@Composable
fun rememberRotaryScrollModifier(state: ScrollableState): Modifier {
    // The scope is tied to this composition, so scroll jobs launched from rotary events are
    // cancelled when the composable leaves the screen.
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // Rotary events only reach a focused node, so focus is requested once after the first
    // composition. runCatching swallows any failure of requestFocus, for example when the
    // requester is not attached yet; the list then simply gets no crown scrolling.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // The chain ends in focusRequester and focusable, so this node can hold focus and receive the
    // rotary events handled above it.
    return Modifier
        .onRotaryScrollEvent { event ->
            scope.launch { rotaryScroll(state, event.verticalScrollPixels) }
            // Returning true marks the event consumed. The scroll itself runs in the launched
            // coroutine, so the handler returns at once.
            true
        }
        .focusRequester(focusRequester)
        .focusable()
}

/** 向右横滑超过宽度的四分之一即关闭。 */
fun Modifier.swipeRightToDismiss(onDismiss: () -> Unit): Modifier = pointerInput(onDismiss) {
    // pointerInput is keyed on onDismiss, so passing a new lambda restarts the detector with it.
    // dragged sums signed horizontal movement in pixels for the current gesture, so a drag that
    // goes right and then back left can end below the threshold.
    var dragged = 0f
    // The decision is made only at drag end and against the element's own width. On a 454 px wide
    // scrim the drag must total more than 113.5 px to the right. A cancelled drag never dismisses,
    // since no onDragCancel is given.
    detectHorizontalDragGestures(
        onDragStart = { dragged = 0f },
        onDragEnd = { if (dragged > size.width / 4f) onDismiss() },
    ) { _, dragAmount -> dragged += dragAmount }
}

/**
 * Red tappable strip for an error message. The whole strip calls onTap whether or not it is
 * retryable; retryable only adds the second line with the retry hint. The padding after clickable
 * lies inside the tap area, but the outer padding (24 dp from the top) does not.
 */
@Composable
fun ErrorStrip(text: String, retryable: Boolean, onTap: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .padding(top = 24.dp, start = WaiDimen.pagePadding, end = WaiDimen.pagePadding)
            .clip(WaiShape.input)
            .background(WaiColors.danger)
            .clickable(onClick = onTap)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = Color.White, fontSize = WaiType.caption, textAlign = TextAlign.Center)
        if (retryable) Text("点击重试", color = Color.White, fontSize = WaiType.caption, fontWeight = WaiType.medium)
    }
}

/** 三页的页码点，当前页高亮。 */
@Composable
fun PageDots(page: Int, modifier: Modifier = Modifier) {
    // The row always has three dots. page picks the enlarged accent dot, and a value outside 0..2
    // leaves all three small and grey.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(WaiDimen.dotSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(3) { i ->
            Box(
                Modifier.size(if (i == page) WaiDimen.dot else WaiDimen.dotSmall).clip(CircleShape)
                    .background(if (i == page) WaiColors.accent else WaiColors.textHint),
            )
        }
    }
}

/** 遮罩层：盖住下层内容，点空白处或右滑关闭。 */
@Composable
private fun Scrim(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The backdrop fills the screen and is both clickable and swipe-dismissable, so either gesture
    // ends in the same onDismiss.
    Box(
        modifier = Modifier.fillMaxSize().background(WaiColors.scrim)
            .clickable(onClick = onDismiss).swipeRightToDismiss(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The clip comes before the background, so the dialog shape rounds the card's corners. The
        // outer padding keeps a margin around the card and the inner 16 dp pads its content.
        Column(
            modifier = Modifier.padding(WaiDimen.pagePaddingSmall).clip(WaiShape.dialog)
                .background(WaiColors.background).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/**
 * Generic dialog built from a WaiDialogSpec: a title, a message, a primary accent button and an
 * optional secondary one.
 */
@Composable
fun WaiDialogOverlay(dialog: WaiDialogSpec, onDismiss: () -> Unit) {
    Scrim(onDismiss) {
        Text(dialog.title, color = WaiColors.textPrimary, fontSize = WaiType.subhead, fontWeight = WaiType.medium)
        Text(dialog.message, color = WaiColors.textSecondary, fontSize = WaiType.caption, textAlign = TextAlign.Center)
        // With the accent fill, PillButton's default text colour resolves to black.
        PillButton(dialog.primaryLabel, dialog.onPrimary, fill = WaiColors.accent)
        // The secondary button appears only when secondaryLabel is set. Without onSecondary it
        // falls back to onDismiss, so it then just closes the dialog.
        dialog.secondaryLabel?.let { PillButton(it, dialog.onSecondary ?: onDismiss) }
    }
}

/**
 * Long-press menu for a conversation. The rename and delete callbacks are passed through
 * unchanged, so closing the menu after either action is up to the caller.
 */
@Composable
fun ConversationMenuOverlay(title: String, onRename: () -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit) {
    Scrim(onDismiss) {
        // maxLines = 1 stops a long title from pushing the buttons down.
        Text(title, color = WaiColors.textPrimary, fontSize = WaiType.subhead, fontWeight = WaiType.medium, maxLines = 1)
        PillButton("重命名", onRename)
        // Delete uses the danger colour for its text and border, over a faint danger fill.
        PillButton("删除", onDelete, fill = WaiColors.danger20, textColor = WaiColors.danger, borderColor = WaiColors.danger)
    }
}

/**
 * Same scrim with only the copy and regenerate buttons and no title.
 */
@Composable
fun CopyMenuOverlay(onCopy: () -> Unit, onRegenerate: () -> Unit, onDismiss: () -> Unit) {
    Scrim(onDismiss) {
        PillButton("复制", onCopy)
        PillButton("重新生成", onRegenerate)
    }
}

/** 圆形按钮；[text] 作为无障碍描述。 */
@Composable
fun CircleButton(
    text: String,
    onClick: () -> Unit,
    size: Dp,
    containerColor: Color,
    content: @Composable () -> Unit,
) {
    // text is set only as the content description and is never drawn; what shows is the content
    // slot, centred in the clipped circle.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(containerColor)
            .clickable(onClick = onClick).semantics { contentDescription = text },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** 胶囊按钮：强调色填充时默认黑字。 */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    fill: Color = WaiColors.surfaceCard,
    textColor: Color = if (fill == WaiColors.accent) Color.Black else WaiColors.textPrimary,
    borderColor: Color = Color.Transparent,
) {
    // The default textColor is computed from fill, so passing fill = WaiColors.accent alone gives
    // black text. The 1 dp border is always drawn, transparent by default, so bordered and plain
    // pills have the same size. The padding after clickable lies inside the tap area.
    Box(
        modifier = Modifier.clip(WaiShape.button).background(fill)
            .border(1.dp, borderColor, WaiShape.button).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textColor, fontSize = WaiType.caption, fontWeight = WaiType.medium)
    }
}

/**
 * Clipping before the background gives the surface the card shape; the content is laid out as a
 * plain column.
 */
@Composable
fun WaiCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = modifier.clip(WaiShape.card).background(WaiColors.surfaceCard), content = content)
}

/** 回复流式输出中的三个点。 */
@Composable
fun StreamingDots(modifier: Modifier = Modifier) {
    // The row is one large dot high, while each dot uses the small size. The three dots are
    // static; nothing here animates them.
    Row(modifier = modifier.height(WaiDimen.dot), horizontalArrangement = Arrangement.spacedBy(WaiDimen.dotSpacing)) {
        repeat(3) { Box(Modifier.size(WaiDimen.dotSmall).clip(CircleShape).background(WaiColors.textSecondary)) }
    }
}

/** 发送图标占位：一个指向右方的实心三角。 */
@Composable
fun SendIcon(tint: Color) {
    // The shape is remembered, so it is created once. GenericShape receives the box's size when it
    // draws, so the path scales with it.
    val arrow = remember {
        GenericShape { size, _ ->
            moveTo(0f, 0f)
            // The tip sits at mid-height on the right edge. In a 40 × 40 px box the points are
            // (0,0), (40,20) and (0,40).
            lineTo(size.width, size.height / 2f)
            lineTo(0f, size.height)
            close()
        }
    }
    // Clipping to the triangle before the background paints only the triangle in tint, inside a 20
    // dp square.
    Box(Modifier.size(20.dp).clip(arrow).background(tint))
}
