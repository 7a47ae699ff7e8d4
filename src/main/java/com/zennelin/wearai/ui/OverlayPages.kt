/*
 * Two full-screen Wear Compose pages for entering text with the soft keyboard. KeyboardPage edits
 * a local copy of a KeyboardOverlay's initial text and, on confirm, passes the trimmed text to
 * overlay.onConfirm and then calls onClose. ServerSettingsPage edits a local copy of
 * WearAiState.baseUrl and either hands it to state.saveBaseUrl or leaves through
 * state.closeServerEditor without saving. Both pages share one layout: a background-filled box
 * that a right swipe dismisses and that imePadding lifts above the keyboard, with a card-styled
 * BasicTextField that draws a hint while it is empty. Nothing reaches the callers until a confirm
 * or save action runs.
 */
package com.zennelin.wearai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material3.Text
import com.zennelin.wearai.KeyboardOverlay
import com.zennelin.wearai.WearAiState
import com.zennelin.wearai.ui.theme.WaiColors
import com.zennelin.wearai.ui.theme.WaiDimen
import com.zennelin.wearai.ui.theme.WaiShape
import com.zennelin.wearai.ui.theme.WaiType
import kotlinx.coroutines.delay

/**
 * Text entry page driven by the overlay's settings. The send action on single-line input and the
 * round button do the same three steps: a haptic tap, then onConfirm with the trimmed text, then
 * onClose. Both do nothing while the text is blank. The cancel text and a right swipe close the
 * page without calling onConfirm.
 */
@Composable
fun KeyboardPage(overlay: KeyboardOverlay, haptics: Haptics, onClose: () -> Unit) {
    // The text is keyed on overlay, so a new overlay object resets the field to its initialText
    // instead of keeping the previous edit.
    var text by remember(overlay) { mutableStateOf(overlay.initialText) }
    val focusRequester = remember { FocusRequester() }
    val imeController = LocalSoftwareKeyboardController.current

    // Runs once for each overlay. The 200 ms wait gives the text field time to be composed and
    // attached to focusRequester before focus is requested.
    LaunchedEffect(overlay) {
        delay(200)
        // The two calls are wrapped separately, so a failure to focus does not stop the keyboard
        // from being shown, and neither failure cancels the effect.
        runCatching { focusRequester.requestFocus() }
        runCatching { imeController?.show() }
    }

    // The background is applied before imePadding, so it still covers the full screen while the
    // padding shrinks the content area when the keyboard is open.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(WaiColors.background)
            .swipeRightToDismiss(onClose)
            // 键盘被顶起时跟随上移，键盘下垫高即输入框抬起处的黑色区域
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = WaiDimen.pagePadding, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = overlay.title,
                color = WaiColors.textSecondary,
                fontSize = WaiType.caption,
            )
            Spacer(Modifier.height(6.dp))
            // 输入框固定紧贴标题下方（不居中）：键盘收起时底边随键盘下移。
            // weight(1f): 占满标题与按钮行之间的剩余高度，最少 80dp
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .heightIn(min = 80.dp)
                    .clip(WaiShape.cardSmall)
                    .background(WaiColors.surfaceCard)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                val textStyle = TextStyle(color = WaiColors.textPrimary, fontSize = WaiType.subhead, lineHeight = 20.sp)
                // Send is requested only for single-line input. Multiline input uses Default, so
                // Enter can add a new line, and confirming there is left to the round button.
                val keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = if (overlay.multiline) ImeAction.Default else ImeAction.Send,
                )
                // Only onSend is handled. Other IME actions fall back to the field's default
                // behaviour and never call onConfirm.
                val keyboardActions = KeyboardActions(
                    onSend = {
                        if (text.isNotBlank()) {
                            haptics.tap()
                            // Trimming happens only here. The stored text keeps its spaces, so "
                            // hi " is shown as typed but delivered as "hi".
                            overlay.onConfirm(text.trim())
                            onClose()
                        }
                    },
                )
                // onValueChange rejects an edit that would exceed maxLength instead of cutting it
                // short. With maxLength 10 and 8 characters typed, pasting 5 more gives 13, so the
                // whole paste is dropped and the text stays at 8.
                BasicTextField(
                    value = text,
                    onValueChange = { if (it.length <= overlay.maxLength) text = it },
                    modifier = Modifier.fillMaxSize().focusRequester(focusRequester),
                    textStyle = textStyle,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = !overlay.multiline,
                    maxLines = if (overlay.multiline) 8 else 1,
                    cursorBrush = SolidColor(WaiColors.accent),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder is drawn before inner() so it sits underneath the
                            // cursor. It disappears as soon as one character is typed, even a
                            // space.
                            if (text.isEmpty()) {
                                Text(overlay.placeholder, color = WaiColors.textHint, fontSize = WaiType.subhead)
                            }
                            inner()
                        }
                    },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "取消",
                    modifier = Modifier
                        .clip(WaiShape.input)
                        .clickable { haptics.tap(); onClose() }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = WaiColors.textHint,
                    fontSize = WaiType.caption,
                )
                // The colours only signal state. The button stays clickable when the text is
                // blank, and its onClick checks isNotBlank itself.
                CircleButton(
                    text = overlay.confirmLabel,
                    onClick = {
                        if (text.isNotBlank()) {
                            haptics.tap()
                            overlay.onConfirm(text.trim())
                            onClose()
                        }
                    },
                    size = WaiDimen.roundButton,
                    containerColor = if (text.isNotBlank()) WaiColors.accent else WaiColors.accentDark,
                ) {
                    // The icon tint follows the same blank check as containerColor, so both switch
                    // at the same moment.
                    SendIcon(tint = if (text.isNotBlank()) Color.Black else WaiColors.textSecondary)
                }
            }
        }
    }
}

/**
 * Page for editing the server base URL. The field, Done on the keyboard and the save button all
 * work on one local url value. Only saveBaseUrl receives it, while cancelling or swiping right
 * calls closeServerEditor and drops the edit.
 */
@Composable
fun ServerSettingsPage(state: WearAiState, haptics: Haptics) {
    // This remember has no key, so url is copied from state.baseUrl once when the page enters
    // composition. Later changes to baseUrl do not overwrite what the user is typing.
    var url by remember { mutableStateOf(state.baseUrl) }
    val focusRequester = remember { FocusRequester() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(WaiColors.background)
            .swipeRightToDismiss(state::closeServerEditor)
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = WaiDimen.pagePadding, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("服务器设置", color = WaiColors.textPrimary, fontSize = WaiType.subhead, fontWeight = WaiType.medium, textAlign = TextAlign.Center)
            Text(
                "模拟器访问宿主机用 http://10.0.2.2:8799",
                color = WaiColors.textHint,
                fontSize = WaiType.caption,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
            )
            Spacer(Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(WaiShape.input)
                    .background(WaiColors.surfaceCard)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                val textStyle = TextStyle(color = WaiColors.textPrimary, fontSize = WaiType.body)
                // The Uri keyboard type asks the IME for a layout suited to addresses. Done is the
                // only action handled.
                val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done)
                // Done saves the current text as it stands, with no trimming or checking here.
                // Whatever saveBaseUrl does with it decides the result.
                val keyboardActions = KeyboardActions(onDone = { state.saveBaseUrl(url) })
                BasicTextField(
                    value = url,
                    onValueChange = { url = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    textStyle = textStyle,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = true,
                    cursorBrush = SolidColor(WaiColors.accent),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The hint shows only while url is empty, for example right after the
                            // clear button runs.
                            if (url.isEmpty()) Text("http://10.0.2.2:8787", color = WaiColors.textHint, fontSize = WaiType.body)
                            inner()
                        }
                    },
                )
            }
            Spacer(Modifier.height(10.dp))
            // Clearing only empties the local field. The saved base URL is unchanged until the
            // save button or Done is used.
            Text(
                "清空",
                modifier = Modifier
                    .clip(WaiShape.input)
                    .clickable { haptics.tap(); url = "" }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = WaiColors.accent,
                fontSize = WaiType.caption,
            )
            Spacer(Modifier.height(8.dp))
            // 胶囊按钮：取消（透明底、次要文字色、分隔线色描边）/ 保存（强调色填充）
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel closes the editor without calling saveBaseUrl, so any typed or cleared
                // value is lost.
                PillButton("取消", { haptics.tap(); state.closeServerEditor() }, fill = Color.Transparent, textColor = WaiColors.textSecondary, borderColor = WaiColors.separator)
                // Save passes url unchanged. This page does not close itself here, so whether the
                // editor leaves after saving depends on saveBaseUrl.
                PillButton("保存", { haptics.tap(); state.saveBaseUrl(url) }, fill = WaiColors.accent)
            }
        }
    }
}
