/*
 * Builds two scrollable watch pages that read a shared WearAiState and send user actions back to
 * it. The account page stacks cards for the user and tier, today's free quota, the credits
 * balance, a sponsorship bind code with a link, and a redeem-code form. The model page lists
 * state.models through ModelRow. Each page reads its values from the state on every recomposition
 * and pairs each action (refresh, redeem, select, logout) with a haptic call. Clipboard and
 * browser side effects sit in two private helpers that return quietly when they fail.
 */
package com.zennelin.wearai.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TimeText
import com.zennelin.wearai.WearAiState
import com.zennelin.wearai.data.humanTokens
import com.zennelin.wearai.data.trimNumber
import com.zennelin.wearai.ui.theme.WaiColors
import com.zennelin.wearai.ui.theme.WaiDimen
import com.zennelin.wearai.ui.theme.WaiShape
import com.zennelin.wearai.ui.theme.WaiType

/**
 * Renders the account cards in a fixed top-to-bottom order inside one vertical scroll. The same
 * ScrollState goes to ScreenScaffold and to verticalScroll, so the scaffold and the column always
 * track one position.
 */
@Composable
fun AccountPage(
    state: WearAiState,
    haptics: Haptics,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    // Built from the same scroll state as the column and chained right after verticalScroll, so
    // rotary input moves the same content the touch scroll does.
    val rotary = rememberRotaryScrollModifier(scroll)
    // Holds the text typed into the redeem field. It survives recomposition and is passed to
    // state.redeem exactly as stored, already upper-cased and capped by onValueChange.
    var redeemCode by remember { mutableStateOf("") }
    // Only the two copy handlers write this flag. It turns the bind code green and shows the
    // copied line, and nothing in this function sets it back to false.
    var copied by remember { mutableStateOf(false) }
    // Captured once and passed to copyToClipboard and openAfdian, which both need a Context for
    // system services and activity launch.
    val context = LocalContext.current

    ScreenScaffold(
        scrollState = scroll,
        modifier = modifier.fillMaxSize().background(WaiColors.background),
        contentPadding = PaddingValues(0.dp),
    ) {
        // imePadding comes before the scaffold padding so the column shrinks above the on-screen
        // keyboard while the redeem field has focus. The extra 22dp at the bottom keeps the last
        // item clear of the round screen edge when fully scrolled.
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).then(rotary)
                .imePadding()
                .padding(it)
                .padding(horizontal = WaiDimen.pagePadding)
                .padding(bottom = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Reserve space at the top for the time text.
            Box(
                modifier = Modifier.fillMaxWidth().height(24.dp),
                contentAlignment = Alignment.TopCenter,
            ) { TimeText(Modifier.wrapContentHeight(Alignment.Top, unbounded = true)) }

            Text("账号", color = WaiColors.textPrimary, fontSize = WaiType.headline, fontWeight = WaiType.medium)
            Spacer(Modifier.height(8.dp))

            // Account card
            WaiCard(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(
                    horizontal = WaiDimen.listItemPaddingH,
                    vertical = 8.dp,
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name and tier column all the width left after the refresh
                // text, so a long username pushes against the button and does not overlap it.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // A blank username, including one made only of spaces, shows the not-logged-in
                    // placeholder.
                    Text(
                        state.username.ifBlank { "未登录" },
                        color = WaiColors.textPrimary, fontSize = WaiType.subhead, fontWeight = WaiType.medium,
                    )
                    // Only the exact string "paid" selects the credits label and the accent
                    // colour. Any other tier value falls back to the free label.
                    val tier = if (state.tier == "paid") "credits 档" else "免费档"
                    Text(
                        tier,
                        color = if (state.tier == "paid") WaiColors.accentLight else WaiColors.textSecondary,
                        fontSize = WaiType.caption,
                    )
                }
                // The haptic tap fires before state.refresh(), so feedback does not wait on
                // whatever the refresh does.
                Text(
                    "刷新",
                    modifier = Modifier.clip(WaiShape.input)
                        .clickable { haptics.tap(); state.refresh() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = WaiColors.accent,
                    fontSize = WaiType.caption,
                )
            }
            }

            Spacer(Modifier.height(5.dp))

            // Free quota card
            WaiCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(
                    horizontal = WaiDimen.listItemPaddingH,
                    vertical = 8.dp,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("免费额度", color = WaiColors.textSecondary, fontSize = WaiType.caption)
                Spacer(Modifier.height(2.dp))
                // Shows the two raw counters joined by a slash. For example, freeUsed 3 and
                // freeLimit 20 render as 今日 3/20, with no clamping if used exceeds the limit.
                Text(
                    "今日 ${state.freeUsed}/${state.freeLimit}",
                    color = WaiColors.textPrimary, fontSize = WaiType.subhead, fontWeight = WaiType.medium,
                )
                // A blank reset label from the state falls back to the fixed midnight reset text.
                Text(
                    state.freeResetLabel.ifBlank { "每日 00:00 重置" },
                    color = WaiColors.textHint,
                    fontSize = WaiType.caption,
                )
            }
            }

            Spacer(Modifier.height(5.dp))

            // Credits balance card
            WaiCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(
                    horizontal = WaiDimen.listItemPaddingH,
                    vertical = 8.dp,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("credits 余额", color = WaiColors.textSecondary, fontSize = WaiType.caption)
                // The balance goes through trimNumber and the token estimate through humanTokens.
                // This page formats neither value itself.
                Text(
                    trimNumber(state.creditsBalance),
                    color = WaiColors.textPrimary, fontSize = WaiType.headline, fontWeight = WaiType.medium,
                )
                Text(
                    "≈ ${humanTokens(state.creditsTokens)} tokens",
                    color = WaiColors.textSecondary, fontSize = WaiType.caption,
                )
            }
            }

            Spacer(Modifier.height(5.dp))

            // 爱发电 sponsorship card
            WaiCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(
                    horizontal = WaiDimen.listItemPaddingH,
                    vertical = 8.dp,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("爱发电绑定码（长按复制）", color = WaiColors.textSecondary, fontSize = WaiType.caption)
                Spacer(Modifier.height(2.dp))
                // The safe-call chain yields an empty string when account or its afdian part is
                // null. The display then shows a dash, while the copy handlers still receive the
                // empty value.
                val bindCode = state.account?.afdian?.bindCode.orEmpty()
                // Both a short tap and a long press run the same copy-and-confirm code, so either
                // gesture copies the code.
                Text(
                    text = bindCode.ifBlank { "——" },
                    modifier = Modifier.clip(WaiShape.input)
                        .combinedClickable(
                            onLongClick = {
                                copied = copyToClipboard(context, bindCode)
                                haptics.confirm()
                            },
                            onClick = {
                                copied = copyToClipboard(context, bindCode)
                                haptics.confirm()
                            },
                        ).padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (copied) WaiColors.success else WaiColors.accentLight,
                    fontSize = WaiType.subhead,
                    fontWeight = WaiType.medium,
                )
                if (copied) {
                    Text("已复制", color = WaiColors.success, fontSize = WaiType.caption)
                }
                Spacer(Modifier.height(5.dp))
                // Passes an empty URL when the account or its afdian part is missing, and
                // openAfdian then returns without launching anything.
                PillButton(
                    text = "赞助充值",
                    onClick = {
                        haptics.tap()
                        openAfdian(context, state.account?.afdian?.url.orEmpty())
                    },
                    fill = WaiColors.accent10,
                    textColor = WaiColors.accentLight,
                    borderColor = WaiColors.accent,
                )
            }
            }

            Spacer(Modifier.height(5.dp))

            // Redeem card
            WaiCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(
                    horizontal = WaiDimen.listItemPaddingH,
                    vertical = 8.dp,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("兑换码", color = WaiColors.textSecondary, fontSize = WaiType.caption)
                Spacer(Modifier.height(5.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // BasicTextField draws no background or height of its own. This Box supplies
                    // the touch-target height, rounded clip and grey fill, and its weight(1f)
                    // leaves the rest of the row to the redeem button.
                    Box(
                        modifier = Modifier.weight(1f)
                            .height(WaiDimen.touchTarget)
                            .clip(WaiShape.input)
                            .background(WaiColors.separator)
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        BasicTextField(
                            value = redeemCode,
                            onValueChange = { v -> redeemCode = v.uppercase().take(24) },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = WaiColors.textPrimary, fontSize = WaiType.caption),
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                keyboardType = KeyboardType.Ascii,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = { haptics.tap(); state.redeem(redeemCode) },
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(WaiColors.accent),
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The hint shows only while the field is empty. inner() is
                                    // drawn after it so the cursor and typed text sit on top.
                                    if (redeemCode.isEmpty()) {
                                        Text(
                                            "WAI-RDM-XXXX",
                                            color = WaiColors.textHint,
                                            fontSize = WaiType.caption,
                                        )
                                    }
                                    inner()
                                }
                            },
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    PillButton(
                        text = if (state.redeemBusy) "…" else "兑换",
                        onClick = { haptics.tap(); state.redeem(redeemCode) },
                        fill = WaiColors.accent,
                    )
                }
            }
            }

            Spacer(Modifier.height(10.dp))
            // Logout is only requested from the state here, and this screen does not change on its
            // own after the tap.
            Text(
                "退出登录",
                modifier = Modifier.clip(WaiShape.button)
                    .clickable { haptics.tap(); state.requestLogout() }
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                color = WaiColors.danger, fontSize = WaiType.body,
            )
        }
    }
}

/**
 * Returns true only when the text is not blank and setPrimaryClip finished without throwing. A
 * failed cast or any exception from the clipboard service is turned into false by runCatching.
 */
private fun copyToClipboard(context: Context, text: String): Boolean {
    if (text.isBlank()) return false
    return runCatching {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "WearAI" is the clip's label, and the copied payload is the text alone.
        manager.setPrimaryClip(ClipData.newPlainText("WearAI", text))
        true
    }.getOrDefault(false)
}

/**
 * Does nothing for a blank URL. Otherwise it fires an ACTION_VIEW intent, and runCatching swallows
 * errors such as ActivityNotFoundException when no app handles the URI, so a failed tap has no
 * visible effect.
 */
private fun openAfdian(context: Context, url: String) {
    if (url.isBlank()) return
    runCatching {
        val uri = Uri.parse(url)
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

/**
 * Uses the same scroll, rotary and padding setup as AccountPage but without imePadding, since this
 * page has no text input.
 */
@Composable
fun ModelsPage(
    state: WearAiState,
    haptics: Haptics,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    val rotary = rememberRotaryScrollModifier(scroll)
    ScreenScaffold(
        scrollState = scroll,
        modifier = modifier.fillMaxSize().background(WaiColors.background),
        contentPadding = PaddingValues(0.dp),
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).then(rotary)
                .padding(it)
                .padding(horizontal = WaiDimen.pagePadding)
                .padding(bottom = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().height(24.dp),
                contentAlignment = Alignment.TopCenter,
            ) { TimeText(Modifier.wrapContentHeight(Alignment.Top, unbounded = true)) }

            Text(
                "模型",
                color = WaiColors.textPrimary, fontSize = WaiType.headline, fontWeight = WaiType.medium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // With an empty list this retry text is the only content, and tapping it calls
            // state.refresh() with no haptic call. The forEach below then draws nothing.
            if (state.models.isEmpty()) {
                Text(
                    "模型列表为空，点击重试",
                    modifier = Modifier.clip(WaiShape.input)
                        .clickable { state.refresh() }
                        .padding(12.dp),
                    color = WaiColors.textHint, fontSize = WaiType.body,
                )
            }
            // Each row's selection is decided by id equality with state.selectedModel. A model
            // counts as paid-only when freeAllowed is false and the tier is not "paid". For
            // example, a model without free access shows the extra credits line on a free tier and
            // hides it on "paid". The row is clickable in every case.
            state.models.forEach { model ->
                val multiplier = model.multiplierLabel(state.billing.tokensPerCredit)
                ModelRow(
                    label = model.label,
                    multiplierLabel = multiplier,
                    selected = model.id == state.selectedModel.id,
                    paidOnly = !model.freeAllowed && state.tier != "paid",
                    onClick = { haptics.tap(); state.selectModel(model.id) },
                )
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Stateless row in which the single selected flag drives the background tint, the dot, the label
 * colour and weight, and the trailing check mark.
 */
@Composable
private fun ModelRow(
    label: String,
    multiplierLabel: String,
    selected: Boolean,
    paidOnly: Boolean,
    onClick: () -> Unit,
) {
    // The row keeps at least 56dp of height for touch. clip comes before background and clickable
    // so both the tint and the ripple follow the small card shape.
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(WaiShape.cardSmall)
            .background(if (selected) WaiColors.accent10 else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(
                horizontal = WaiDimen.listItemPaddingH,
                vertical = 8.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is drawn transparent when unselected and still takes its 8dp slot, so labels
        // line up whether or not a row is selected.
        Box(
            modifier = Modifier.size(8.dp).clip(CircleShape)
                .background(if (selected) WaiColors.accent else Color.Transparent),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                label,
                color = if (selected) WaiColors.textPrimary else WaiColors.textSecondary,
                fontSize = WaiType.subhead,
                fontWeight = if (selected) WaiType.medium else WaiType.regular,
            )
            Text(multiplierLabel, color = WaiColors.textHint, fontSize = WaiType.caption)
            // Shown below the multiplier only when the caller marks the model as paid-only.
            if (paidOnly) {
                Text("需 credits", color = WaiColors.warning, fontSize = WaiType.caption, fontWeight = FontWeight.Medium)
            }
        }
        if (selected) Text("✓", color = WaiColors.accent, fontSize = WaiType.body)
    }
}
