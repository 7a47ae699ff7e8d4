/*
 * Renders the watch sign-in form and hands each submission to WearAiState. LoginScreen keeps the
 * typed user name, the password and a login/register toggle in local remembered state. Tapping the
 * main button or pressing Done on the password keyboard sends all three to state.submitAuth.
 * state.authBusy only drives the button's busy look and disabled click. The server address at the
 * bottom comes from state.baseUrl and opens state.openServerEditor when tapped. Each click
 * handler, and the Done action, calls haptics.tap before acting.
 */
package com.zennelin.wearai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TimeText
import com.zennelin.wearai.WearAiState
import com.zennelin.wearai.ui.theme.WaiColors
import com.zennelin.wearai.ui.theme.WaiDimen
import com.zennelin.wearai.ui.theme.WaiShape
import com.zennelin.wearai.ui.theme.WaiType

/** 注册 / 登录页：账号密码 + 服务器地址。 */
@Composable
fun LoginScreen(state: WearAiState, haptics: Haptics) {
    // The change handler cuts input to 32 characters, so the state never holds more; pasting a
    // 40-character name keeps only the first 32.
    var user by remember { mutableStateOf("") }
    // Held as plain text, because masking happens only in LoginField's visual transformation. It
    // is capped at 72 characters in the same way as the user name.
    var password by remember { mutableStateOf("") }
    // false means login mode. Flipping it changes the button label, the link text and the third
    // argument to submitAuth, while the typed user name and password are kept.
    var registerMode by remember { mutableStateOf(false) }
    // Remembered so the same requester instances survive recomposition; passwordFocus is the
    // target of the user field's Next action.
    val userFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // 进入登录页时显式清掉焦点
    LaunchedEffect(Unit) { focusManager.clearFocus() }
    // The same scroll state drives the scaffold and the form's verticalScroll.
    val scroll = rememberScrollState()
    // With zero contentPadding, the only insets come from innerPadding and the Box's horizontal
    // page padding.
    ScreenScaffold(
        scrollState = scroll,
        modifier = Modifier.fillMaxSize().background(WaiColors.background),
        contentPadding = PaddingValues(0.dp),
    ) { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = WaiDimen.pagePadding),
            contentAlignment = Alignment.Center,
        ) {
            // When the form is shorter than the screen, the surrounding Box centers it; when it is
            // taller, this column scrolls instead.
            Column(
                // imePadding: IME 弹出时顶起输入区，避免键盘盖住输入框 / 按钮
                modifier = Modifier.fillMaxWidth().verticalScroll(scroll).imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The clock sits inside the scrolled column, so it scrolls away with the form
                // rather than staying pinned, and this box reserves a 26dp slot for it.
                Box(modifier = Modifier.fillMaxWidth().height(26.dp), contentAlignment = Alignment.TopCenter) {
                    // unbounded = true lets TimeText measure at its own height even if that
                    // exceeds the 26dp slot, keeping it top-aligned instead of squeezing it.
                    TimeText(Modifier.wrapContentHeight(Alignment.Top, unbounded = true))
                }
                Text("WearAI", color = WaiColors.textPrimary, fontSize = WaiType.headline, fontWeight = WaiType.medium)
                Spacer(Modifier.height(6.dp))
                // Next on this keyboard moves focus to the password field rather than submitting.
                LoginField(user, { user = it.take(32) }, "用户名",
                    imeAction = ImeAction.Next,
                    keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                    focusRequester = userFocus)
                Spacer(Modifier.height(5.dp))
                // Done submits straight away, making the same call as the button with the current
                // registerMode.
                LoginField(password, { password = it.take(72) }, "密码（≥8 位）", password = true,
                    imeAction = ImeAction.Done,
                    keyboardActions = KeyboardActions(onDone = { haptics.tap(); state.submitAuth(user, password, registerMode) }),
                    focusRequester = passwordFocus)
                Spacer(Modifier.height(5.dp))
                // busy follows state.authBusy; while it is true, PrimaryButton ignores clicks and
                // shows a wait label.
                PrimaryButton(if (registerMode) "注册" else "登录", { haptics.tap(); state.submitAuth(user, password, registerMode) }, busy = state.authBusy)
                // padding comes after clickable, so the padded area is part of the touch target,
                // and clip keeps the press ripple inside the input shape.
                Text(
                    text = if (registerMode) "已有账号？返回登录" else "没有账号？注册",
                    modifier = Modifier.clip(WaiShape.input).clickable { haptics.tap(); registerMode = !registerMode }
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                    color = WaiColors.textHint, fontSize = WaiType.caption,
                )
                // The address is kept to one line with an ellipsis, so a long URL cannot push the
                // layout taller.
                Text(
                    text = state.baseUrl,
                    modifier = Modifier.clip(WaiShape.input).clickable { haptics.tap(); state.openServerEditor() }
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = WaiColors.textHint, fontSize = WaiType.caption,
                    textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit, busy: Boolean = false) {
    // When busy, the background switches to accentDark and clickable is disabled, so repeated taps
    // during a request do nothing.
    Box(
        modifier = Modifier.width(132.dp).height(WaiDimen.roundButton).clip(WaiShape.button)
            .background(if (busy) WaiColors.accentDark else WaiColors.accent)
            .clickable(enabled = !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While busy, the caller's label is replaced by the wait text.
        Text(if (busy) "请稍候…" else text, color = Color.Black, fontSize = WaiType.subhead, fontWeight = WaiType.medium)
    }
}

/** 单行输入框：深色卡片底；自带 placeholder（BasicTextField 不带 hint）。 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    password: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focusRequester: FocusRequester? = null,
) {
    // Fixed 44dp card with a 14dp horizontal inset, and the text is aligned to the start edge.
    Box(
        modifier = Modifier.fillMaxWidth().height(44.dp).clip(WaiShape.input)
            .background(WaiColors.surfaceCard).padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The focusRequester modifier is attached only when one is supplied, so callers may omit
        // it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = if (focusRequester != null) Modifier.fillMaxWidth().focusRequester(focusRequester) else Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = WaiColors.textPrimary, fontSize = WaiType.subhead, fontWeight = WaiType.medium),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
                imeAction = imeAction,
            ),
            keyboardActions = keyboardActions,
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(WaiColors.accent),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn only while the value is empty and is composed
                    // before inner(), so the cursor draws over it; the first typed character
                    // removes it.
                    if (value.isEmpty()) Text(placeholder, color = WaiColors.textHint, fontSize = WaiType.subhead)
                    // The decoration box must call inner(), or the editable text and cursor are
                    // not shown at all.
                    inner()
                }
            },
        )
    }
}
