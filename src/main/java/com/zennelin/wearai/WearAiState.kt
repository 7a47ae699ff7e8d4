/*
 * Holds the chat app's state as Compose snapshot state and turns UI events into ApiClient calls,
 * with local copies written to Store. bootstrap restores cached conversations and history, then
 * refresh pulls the account, the models and the conversation list. send and regenerate build a
 * history and call beginStream. beginStream streams into a placeholder assistant message, then
 * finishMessage or handleChatError settles that message, and the history is saved and the
 * conversation list synced. The streaming flag blocks overlapping streams, and conversationBusy
 * blocks overlapping create, open and delete calls. hardLogout resets the session, and showError
 * drives an error bar that clears itself after 4000 ms.
 */
package com.zennelin.wearai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zennelin.wearai.data.AccountInfo
import com.zennelin.wearai.data.ApiClient
import com.zennelin.wearai.data.ApiException
import com.zennelin.wearai.data.ChatBilling
import com.zennelin.wearai.data.ChatMessage
import com.zennelin.wearai.data.Conversation
import com.zennelin.wearai.data.ModelInfo
import com.zennelin.wearai.data.Store
import com.zennelin.wearai.data.WaiBilling
import com.zennelin.wearai.data.humanTokens
import com.zennelin.wearai.data.trimNumber
import com.zennelin.wearai.ui.WaiDialogSpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 整个 App 的状态容器：所有状态集中在这里，组合函数只负责渲染
 * 与把事件交给这些方法。
 */
class WearAiState(
    val store: Store,
    private val scope: CoroutineScope,
) {
    /**
     * Built from the stored base URL; saveBaseUrl later repoints it through updateBaseUrl instead
     * of building a new client.
     */
    internal val api = ApiClient(store.baseUrl)

    /**
     * Next local message id. It is set to the highest loaded id plus one, so ids 1..5 give 6, and
     * it is reset to 1 when a new or fresh conversation empties the view.
     */
    internal var idSeq = 1L
    /**
     * Job of the running stream, cancelled by stopStreaming and by hardLogout.
     */
    private var chatJob: Job? = null
    /**
     * Timer that hides the error bar; each showError cancels the old one, so only the latest
     * message's countdown runs.
     */
    private var errorJob: Job? = null

    // --- 会话 / 账号 ---
    var token by mutableStateOf(store.token); internal set
    /**
     * Changed only through saveBaseUrl, which also updates Store and the client.
     */
    var baseUrl by mutableStateOf(store.baseUrl); private set
    var username by mutableStateOf(store.username); internal set
    var tier by mutableStateOf(store.tier); internal set
    /**
     * Null until api.me succeeds and again after logout; applyBilling does nothing while it is
     * null.
     */
    var account by mutableStateOf<AccountInfo?>(null); private set
    var models by mutableStateOf<List<ModelInfo>>(emptyList()); private set
    var billing by mutableStateOf(WaiBilling()); private set
    /**
     * Empty when nothing was stored; selectedModel and ensureSelectedModel then supply a model.
     */
    var selectedModelId by mutableStateOf(store.selectedModelId ?: ""); private set
    val isLoggedIn: Boolean get() = token != null

    /**
     * Fallback chain: the exact id, then the first free model, then the first model, then a model
     * built from selectedModelId. So there is always a value, even before any models load.
     * Example: with id "x" not in the list, the first model with freeAllowed wins.
     */
    val selectedModel: ModelInfo
        get() = models.firstOrNull { it.id == selectedModelId }
            ?: models.firstOrNull { it.freeAllowed }
            ?: models.firstOrNull()
            ?: ModelInfo(
                id = selectedModelId.ifBlank { "deepseek-chat" },
                label = selectedModelId.ifBlank { "DeepSeek Chat" },
                multiplier = 1.0,
                maxOutputTokens = 4000,
                contextWindow = 0,
                freeAllowed = true,
                description = "",
            )

    // --- 对话 ---
    var messages by mutableStateOf<List<ChatMessage>>(emptyList()); internal set
    /**
     * The one guard against concurrent replies: send, regenerate, beginStream and openChatKeyboard
     * all return early while it is true.
     */
    var streaming by mutableStateOf(false); private set
    var conversations by mutableStateOf<List<Conversation>>(emptyList()); private set
    /**
     * Null means the chat is not tied to a server conversation; a stream started that way may
     * adopt the id the server returns.
     */
    var currentConversationId by mutableStateOf(store.currentConversationId); private set
    var conversationsOpen by mutableStateOf(false); private set
    /**
     * True while a create, open or delete request is in flight; those three return early while it
     * is set, but rename does not check it.
     */
    var conversationBusy by mutableStateOf(false); private set
    var conversationMenuId by mutableStateOf<String?>(null); private set

    /** 当前会话标题：优先取会话列表里的标题，否则取首条用户消息的前 12 个字 */
    val currentConversationTitle: String
        get() = conversations.firstOrNull { it.id == currentConversationId }?.displayTitle
            ?: messages.firstOrNull { it.isUser }?.content?.take(12)?.takeIf { it.isNotBlank() }
            ?: "新对话"

    // --- 导航 / 状态 ---
    /** 页码 0..2：0=对话，1=账户 */
    var page by mutableStateOf(0); internal set
    /**
     * Set only by a non-silent refresh, but cleared by every refresh in its finally block.
     */
    var loading by mutableStateOf(false); private set
    /** 登录/注册请求在途，防重复提交 */
    var authBusy by mutableStateOf(false); internal set
    /**
     * Blocks a second redeem while one is in flight; cleared in redeem's finally block.
     */
    var redeemBusy by mutableStateOf(false); private set

    // --- 错误条 ---
    var errorText by mutableStateOf<String?>(null); private set
    /**
     * Taken from ApiException.isNetwork on refresh and chat failures; validation errors always
     * pass false.
     */
    var errorRetryable by mutableStateOf(false); private set

    // --- 弹层 ---
    var dialog by mutableStateOf<WaiDialogSpec?>(null); private set
    /**
     * Shared text-entry overlay; its confirm callback either sends a message or renames a
     * conversation, depending on who opened it.
     */
    var keyboard by mutableStateOf<KeyboardOverlay?>(null); private set
    var serverEditorOpen by mutableStateOf(false); private set
    /** 复制菜单针对的 AI 消息 id（null=未打开） */
    var copyMenuMessageId by mutableStateOf<Long?>(null); private set

    /**
     * Restores cached conversations and history before any network call, so the UI has content
     * offline; the server refresh runs only when a token is stored.
     */
    fun bootstrap() {
        conversations = store.loadConversations()
        val history = store.loadHistory()
        messages = history
        // Starts ids above every restored message so new ones never collide; an empty history
        // gives 1.
        idSeq = (history.maxOfOrNull { it.id } ?: 0L) + 1L
        if (token != null) refresh()
    }

    // --- 认证 ---

    fun submitAuth(rawUser: String, rawPassword: String, register: Boolean) {
        // A second tap while a request is in flight returns here, before any validation runs.
        if (authBusy) return
        val user = rawUser.trim()
        // The password is not trimmed, so spaces count toward the 8-character minimum.
        val password = rawPassword
        // Validation fails before authBusy is set, so a rejected input never leaves the busy flag
        // stuck.
        if (user.length < 3) {
            showError("用户名至少 3 位（字母/数字/_.-）", false)
            return
        }
        if (password.length < 8) {
            showError("密码至少 8 位", false)
            return
        }
        // Set before launching, so even a tap that lands before the coroutine starts is rejected.
        authBusy = true
        // Calls the suspend overload, whose arguments come in the order register, user, password.
        scope.launch { submitAuth(register, user, password) }
    }

    /** 调试入口：按命令名驱动对应操作，page 兼作会话下标 */
    fun runDebugCommand(
        cmd: String,
        user: String = "",
        pass: String = "",
        text: String = "",
        code: String = "",
        page: Int? = null,
    ) {
        // Unknown commands fall through and do nothing. Inside this method, page is the parameter,
        // not the property: for conv_* commands it indexes conversations, and a null index becomes
        // -1, which getOrNull turns into a no-op.
        when (cmd) {
            "login" -> submitAuth(user, pass, false)
            "register" -> submitAuth(user, pass, true)
            "logout" -> requestLogout()
            "refresh" -> refresh()
            "send" -> send(text)
            "voice_text" -> acceptVoiceText(text)
            "voice_fallback" -> voiceFallback()
            "dismiss_dialog" -> dismissDialog()
            "redeem" -> redeem(code)
            "page" -> if (page != null) goToPage(page)
            "regen_last" -> messages.lastOrNull { it.isAssistant }?.let { regenerate(it.id) }
            "conv_list" -> openConversations()
            "close_conv" -> closeConversations()
            "conv_new" -> newConversation()
            "conv_fresh" -> startFreshConversation()
            "conv_open" -> if (page != null) {
                // An out-of-range index yields null, so nothing opens.
                conversations.getOrNull(page)?.let { openConversation(it.id) }
            }
            "conv_rename" -> conversations.getOrNull(page ?: -1)?.let { requestRenameConversation(it.id) }
            "conv_patch" -> conversations.getOrNull(page ?: -1)?.let { renameConversation(it.id, code) }
            "conv_delete" -> conversations.getOrNull(page ?: -1)?.let { deleteConversation(it.id) }
        }
    }

    // --- 加载 ---

    fun refresh(silent: Boolean = false) {
        // Without a token there is nothing to load and loading is never set.
        val t = token ?: return
        if (!silent) loading = true
        scope.launch {
            // The calls run in sequence: account, then models, then conversations. A failure in
            // api.me skips the later steps.
            try {
                val acc = api.me(t)
                applyAccount(acc)
                val payload = api.models(t)
                // An empty model list keeps the previous models and billing rather than blanking
                // the picker.
                if (payload.models.isNotEmpty()) {
                    models = payload.models
                    billing = payload.billing
                    ensureSelectedModel()
                }
                // syncConversations swallows its own failures, so a list error never reaches the
                // catch blocks below.
                syncConversations(t)
            } catch (e: ApiException) {
                // hardLogout runs before showError because hardLogout clears errorText; reversed,
                // the message would vanish at once.
                if (e.isUnauthorized) {
                    hardLogout()
                    showError("登录已失效，请重新登录", false)
                } else {
                    showError(e.message, e.isNetwork)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of reporting it
                // as a load failure.
                throw e
            } catch (e: Exception) {
                showError("加载失败：${e.message ?: "未知错误"}", true)
            } finally {
                // Runs for silent refreshes too; that is harmless because they never set the flag.
                loading = false
            }
        }
    }

    /**
     * Blank server values keep the current username and tier. Both are persisted, and billing is
     * replaced from the account payload.
     */
    private fun applyAccount(acc: AccountInfo) {
        account = acc
        username = acc.user.username.ifBlank { username }
        tier = acc.user.tier.ifBlank { tier }
        store.tier = tier
        store.username = username
        billing = acc.billing
    }

    /**
     * Changes the selection only when the current id is missing from the list, preferring a free
     * model and otherwise the first one.
     */
    private fun ensureSelectedModel() {
        val list = models
        if (list.isEmpty()) return
        if (list.none { it.id == selectedModelId }) {
            val pick = list.firstOrNull { it.freeAllowed } ?: list.first()
            selectedModelId = pick.id
            store.selectedModelId = pick.id
        }
    }

    /**
     * Ids not in models are ignored. The choice is saved locally even when there is no token or
     * conversation; the server patch happens only when both exist.
     */
    fun selectModel(id: String) {
        if (models.none { it.id == id }) return
        selectedModelId = id
        store.selectedModelId = id
        val t = token ?: return
        val convId = currentConversationId ?: return
        // 把新模型同步到当前会话（best-effort，失败不打扰用户）
        scope.launch {
            // Failures are swallowed, and a null patch result leaves the list as it is.
            runCatching {
                api.patchConversation(t, convId, model = id)?.let { updated ->
                    conversations = conversations.map { if (it.id == updated.id) updated else it }
                    store.saveConversations(conversations)
                }
            }
        }
    }

    // --- 分页与工具 ---

    fun goToPage(index: Int) { page = index.coerceIn(0, 2) }

    fun dismissKeyboard() { keyboard = null }
    fun dismissDialog() { dialog = null }

    /** 打开聊天内的键盘遮罩输入（语音兜底也用它） */
    fun openChatKeyboard(prefill: String = "") {
        // No overlay opens while a reply is streaming, which keeps sends from overlapping.
        if (streaming) return
        keyboard = KeyboardOverlay(
            title = "输入消息",
            placeholder = "说点什么…",
            initialText = prefill,
            maxLength = 2000,
            multiline = false,
            confirmLabel = "发送",
        ) { text ->
            keyboard = null
            // The overlay is closed before sending; send itself ignores blank text.
            send(text)
        }
    }

    /** 语音兜底：识别不可用/不稳定时提示并切到键盘输入 */
    fun voiceFallback(reason: String = "本机没有可用的语音识别，已切到键盘输入") {
        // Shown without retry, then the empty keyboard opens so the user can still type.
        showError(reason, false)
        openChatKeyboard()
    }

    /**
     * Recognized text is never sent directly: it prefills the keyboard for confirmation.
     */
    fun acceptVoiceText(text: String) {
        val t = text.trim()
        if (t.isBlank()) {
            showError("没有识别到语音内容", false)
            openChatKeyboard()
        } else {
            openChatKeyboard(prefill = t)
        }
    }

    // --- 对话流 ---

    fun send(text: String) {
        // Ignored while streaming, and whitespace-only text is dropped after trimming.
        if (streaming) return
        val userText = text.trim()
        if (userText.isEmpty()) return
        val userMsg = ChatMessage(nextId(), "user", userText)
        messages = messages + userMsg
        // The user message is saved before the stream starts, so it survives even if the request
        // fails.
        persistHistory()
        // The history handed on already ends with the new user message.
        beginStream(messages)
    }

    fun stopStreaming() {
        // Stops the HTTP request and the job; the flag is cleared right away so the UI unlocks
        // before the coroutine finishes.
        api.cancelActive()
        chatJob?.cancel()
        // 之后流会抛 CancellationException，由 catch 收尾为「已中断」
        streaming = false
    }

    /** 重新生成：丢弃该 AI 消息，用其之前的上下文重答 */
    fun regenerate(aiMessageId: Long) {
        // Replies again from the nearest user message before the chosen reply. Example: for [u1,
        // a2, u3, a4], regenerating a2 keeps only [u1], so u3 and a4 are discarded too.
        if (streaming) return
        copyMenuMessageId = null
        val i = messages.indexOfFirst { it.id == aiMessageId }
        if (i < 0) return
        // With no user message before the reply there is nothing to answer, so nothing changes.
        val userIdx = (0 until i).lastOrNull { messages[it].isUser } ?: return
        val base = messages.take(userIdx + 1)
        messages = base
        beginStream(base)
    }

    private fun beginStream(historyWithUser: List<ChatMessage>) {
        // Without a token this returns silently, leaving any user message already added by send.
        val t = token ?: return
        if (streaming) return
        // The model and its token cap are fixed when the stream starts; changing the model
        // mid-stream does not affect it.
        val model = selectedModel
        val aiId = nextId()
        // The empty placeholder gets its text from onDelta chunks. Blank messages are filtered out
        // of both the request history and the saved history.
        messages = historyWithUser + ChatMessage(aiId, "assistant", "", streaming = true)
        streaming = true
        errorText = null
        // The cap depends on tier and account; see maxTokensFor.
        val maxTokens = maxTokensFor(model)
        val history = historyWithUser.filter { it.content.isNotBlank() }
        // Captured up front, so a conversation switch during the stream does not redirect the
        // request.
        val convId = currentConversationId
        // Kept in chatJob so stopStreaming and hardLogout can cancel it.
        chatJob = scope.launch {
            try {
                // onDelta appends each chunk to the placeholder through updateMessage. Once the
                // placeholder is no longer streaming, later chunks are dropped.
                val res = api.chatStream(
                    token = t,
                    messages = history,
                    model = model.id,
                    maxTokens = maxTokens,
                    conversationId = convId,
                    onDelta = { chunk -> updateMessage(aiId) { it.copy(content = it.content + chunk) } },
                    onBilling = { b -> applyBilling(b) },
                )
                // A stream started without a conversation id adopts the one the server returns, but
                // only while its reply is still on screen: after the user has opened, created or
                // cleared a conversation meanwhile, that one stays current.
                val replyShown = messages.any { it.id == aiId && it.streaming }
                // The id is adopted only when the server sent a non-blank one that differs from
                // the current id.
                if (replyShown && !res.conversationId.isNullOrBlank() && res.conversationId != currentConversationId) {
                    currentConversationId = res.conversationId
                    store.currentConversationId = res.conversationId
                }
                // Normal completion ends the reply, saves it and triggers a silent refresh.
                finishMessage(aiId, interrupted = false)
            } catch (e: CancellationException) {
                // 手动停止 / 会话被清：保留已出内容并标「已中断」
                finishMessage(aiId, interrupted = true)
            } catch (e: ApiException) {
                // Handles unauthorized, quota and other failures; see handleChatError.
                handleChatError(aiId, e)
            } catch (e: Exception) {
                // Any other exception is wrapped as an ApiException with code "unknown", so one
                // handler covers every failure.
                handleChatError(aiId, ApiException("unknown", e.message ?: "未知错误"))
            } finally {
                // Runs on every path, including the early returns inside handleChatError. A
                // cancelled stream leaves the flag alone: stopStreaming or hardLogout cleared it
                // already, and a newer stream may have set it since.
                if (isActive) streaming = false
                // The history is saved and the conversation list synced after every outcome, so
                // the server's view of the conversation is picked up.
                persistHistory()
                token?.let { syncConversations(it) }
            }
        }
    }

    /**
     * Ends the placeholder's streaming state, records whether it was interrupted, saves the
     * history and starts a silent refresh of balance and free quota.
     */
    private fun finishMessage(id: Long, interrupted: Boolean) {
        // Only the streaming placeholder changes (see updateMessage). A blank reply stays blank,
        // and persistHistory then drops it.
        updateMessage(id) {
            if (it.content.isBlank()) it.copy(streaming = false, interrupted = interrupted)
            else if (interrupted) it.copy(streaming = false, interrupted = true)
            else it.copy(streaming = false, interrupted = false)
        }
        // Interrupted means cancelled, and whoever cancelled has cleared the flag already.
        if (!interrupted) streaming = false
        // Saves right away; the stream's finally block saves again afterwards.
        persistHistory()
        // 刷新余额/免费额度（best-effort）
        refresh(silent = true)
    }

    /**
     * partial is read before anything changes, so the branches below can tell whether the reply
     * had any output.
     */
    private fun handleChatError(aiId: Long, e: ApiException) {
        val partial = messages.firstOrNull { it.id == aiId && it.streaming }?.content.orEmpty()
        // The flag is cleared before any branch, including the early returns.
        streaming = false
        when {
            // hardLogout comes before showError because it clears errorText.
            e.isUnauthorized -> {
                // 在消息内就地提示登录失效
                messages = messages.map {
                    if (it.id != aiId) it
                    else if (it.content.isBlank())
                        it.copy(content = "登录已失效，请重新登录", streaming = false)
                    else it.copy(streaming = false, interrupted = true)
                }
                hardLogout()
                showError("登录已失效，请重新登录", false)
                return
            }
            e.isQuota -> {
                // A blank placeholder is removed; a reply with partial text stays in the list.
                messages = messages.filter { !(it.id == aiId && it.content.isBlank()) }
                // The code "insufficient_credits" picks the title; every other quota code gets the
                // other one.
                val title = if (e.code == "insufficient_credits") "余额不足" else "额度用尽"
                dialog = WaiDialogSpec(
                    title = title,
                    message = e.message,
                    primaryLabel = "去充值",
                    onPrimary = { dialog = null; copyMenuMessageId = null; page = 1 },
                    secondaryLabel = "知道了",
                    onSecondary = { dialog = null },
                )
                // The app jumps to the account page at once, with the dialog shown on top.
                page = 1
                persistHistory()
                // Only the non-credits quota case refreshes here; returning next skips the final
                // refresh below.
                if (e.code != "insufficient_credits") refresh(silent = true)
                return
            }
            // Partial output is kept and marked interrupted rather than deleted.
            partial.isNotBlank() -> {
                // 已有部分输出：不删除，标「已中断」
                updateMessage(aiId) { it.copy(streaming = false, interrupted = true) }
                showError(e.message, e.isNetwork)
            }
            else -> {
                updateMessage(aiId) {
                    it.copy(
                        content = "请求失败：${e.message}",
                        streaming = false,
                        interrupted = true,
                    )
                }
                showError(e.message, e.isNetwork)
            }
        }
        // Reached only by the last two branches; it updates balance and quota after the failure.
        refresh(silent = true)
    }

    /**
     * Updates the cached account from a billing event without refetching. Example: limit 10 and
     * freeRemainingToday 3 give usedToday 7 and available true; remaining 12 would give -2, which
     * is coerced to 0.
     */
    private fun applyBilling(b: ChatBilling) {
        // Without a loaded account there is nothing to update.
        val acc = account ?: return
        val newFree = if (b.kind == "free") {
            acc.free.copy(
                usedToday = (acc.free.limit - b.freeRemainingToday).coerceAtLeast(0),
                available = b.freeRemainingToday > 0,
            )
        } else {
            // A non-free charge marks the free quota unavailable.
            acc.free.copy(available = false)
        }
        // balanceMicro is credits times 1,000,000, so 2.5 gives 2,500,000. The token equivalent
        // multiplies by billing.tokensPerCredit and truncates toward zero.
        val newCredits = acc.credits.copy(
            balance = b.balanceCredits,
            balanceMicro = (b.balanceCredits * 1_000_000L).toLong(),
            tokenEquivalent = (b.balanceCredits * billing.tokensPerCredit).toLong(),
        )
        account = acc.copy(free = newFree, credits = newCredits)
    }

    private fun updateMessage(id: Long, transform: (ChatMessage) -> ChatMessage) {
        // Only a streaming message: an opened conversation numbers its messages from 1, so the
        // placeholder's id may be reused there, but those never stream.
        messages = messages.map { if (it.id == id && it.streaming) transform(it) else it }
    }

    private fun maxTokensFor(model: ModelInfo): Int {
        // A non-positive model limit falls back to 4000. For a non-paid tier a model limit
        // of 8000 with a free cap of 1000 sends 1000. A paid tier sends the full 8000.
        var max = model.maxOutputTokens.takeIf { it > 0 } ?: 4000
        // 非付费档把输出封顶到 free.maxOutputTokens（缺省 1000）
        if (tier != "paid") {
            val freeCap = account?.free?.maxOutputTokens?.takeIf { it > 0 } ?: 1000
            max = minOf(max, freeCap)
        }
        return max
    }

    /**
     * Returns the current value and then advances it, so each call yields a new id.
     */
    private fun nextId(): Long = idSeq++

    private fun persistHistory() {
        // Blank messages are dropped and only the last 40 are kept: 50 non-blank messages save
        // messages 11 to 50.
        val toSave = messages.filter { it.content.isNotBlank() }.takeLast(40)
        store.saveHistory(toSave)
    }

    /** server is the source of truth：拉取云端会话列表覆盖本地缓存 */
    private suspend fun syncConversations(t: String) {
        // On failure this returns early, so the cached list and the current id stay untouched.
        val list = runCatching { api.conversations(t) }.getOrElse { return }
        conversations = list
        store.saveConversations(list)
        val cur = currentConversationId
        // If the server no longer lists the current conversation, the view detaches from it.
        if (cur != null && list.none { it.id == cur }) {
            currentConversationId = null
            store.currentConversationId = null
        }
    }

    // --- 会话管理（server is the source of truth） ---

    fun openConversations() {
        // The panel opens at once with the cached list, and the sync replaces the list when it
        // arrives.
        conversationsOpen = true
        conversationMenuId = null
        val t = token ?: return
        scope.launch { syncConversations(t) }
    }

    fun closeConversations() {
        conversationsOpen = false
        conversationMenuId = null
    }

    /** 创建云端会话 → 切换到它 → 清空本地阅读缓存 */
    fun newConversation() {
        // Local state changes only after the server creates the conversation.
        val t = token ?: return
        if (conversationBusy) return
        conversationBusy = true
        scope.launch {
            try {
                // Uses the stored selection, or the resolved model's id when the selection is
                // blank.
                val conv = api.createConversation(t, title = "新对话", model = selectedModelId.ifBlank { selectedModel.id })
                // The new conversation goes first, and any entry with the same id is removed to
                // avoid a duplicate.
                conversations = listOf(conv) + conversations.filter { it.id != conv.id }
                store.saveConversations(conversations)
                currentConversationId = conv.id
                store.currentConversationId = conv.id
                // Clears the view and its saved copy, and restarts local ids at 1.
                messages = emptyList()
                store.saveHistory(emptyList())
                idSeq = 1L
                conversationsOpen = false
                page = 0
            } catch (e: ApiException) {
                showError(e.message, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError("新建会话失败：${e.message ?: "未知错误"}", false)
            } finally {
                conversationBusy = false
            }
        }
    }

    /** 切到云端某会话：拉 detail + messages，model 设为会话自身 */
    fun openConversation(id: String) {
        val t = token ?: return
        if (conversationBusy) return
        conversationBusy = true
        scope.launch {
            try {
                // conv may be null; the messages still load and become the current view.
                val (conv, msgs) = api.conversationDetail(t, id)
                currentConversationId = id
                store.currentConversationId = id
                messages = msgs
                // Continues numbering after the loaded messages so locally added ones get higher
                // ids.
                idSeq = (msgs.maxOfOrNull { it.id } ?: 0L) + 1L
                store.saveHistory(msgs)
                conv?.let { c ->
                    if (models.any { it.id == c.model }) {
                        selectedModelId = c.model
                        store.selectedModelId = c.model
                    }
                    // Replaces a matching entry only; a conversation missing from the list is not
                    // added.
                    conversations = conversations.map { if (it.id == c.id) c else it }
                    store.saveConversations(conversations)
                }
                conversationsOpen = false
                conversationMenuId = null
                page = 0
            } catch (e: ApiException) {
                // A 404 means the server dropped the conversation, so the list is re-synced to
                // remove it.
                if (e.httpStatus == 404) {
                    showError("会话不存在或已删除", false)
                    syncConversations(t)
                } else {
                    showError(e.message, false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError("打开会话失败：${e.message ?: "未知错误"}", false)
            } finally {
                conversationBusy = false
            }
        }
    }

    /** 脱离当前云端会话，仅清本地视图 */
    fun startFreshConversation() {
        // Detaches only the local view; nothing is sent to the server.
        currentConversationId = null
        store.currentConversationId = null
        messages = emptyList()
        store.saveHistory(emptyList())
        idSeq = 1L
        conversationsOpen = false
        conversationMenuId = null
        page = 0
    }

    fun requestConversationMenu(id: String) { conversationMenuId = id }
    fun closeConversationMenu() { conversationMenuId = null }

    /**
     * An id not in the list does nothing; otherwise the menu closes and the rename overlay opens.
     */
    fun requestRenameConversation(id: String) {
        val conv = conversations.firstOrNull { it.id == id } ?: return
        conversationMenuId = null
        keyboard = KeyboardOverlay(
            title = "重命名会话",
            placeholder = "会话标题",
            initialText = conv.displayTitle,
            maxLength = 40,
            multiline = true,
            confirmLabel = "保存",
        ) { text -> renameConversation(id, text) }
    }

    private fun renameConversation(id: String, rawTitle: String) {
        // Without a token the rename is dropped, and the overlay stays open.
        val t = token ?: return
        // Trimmed and capped at 40 characters, the same as the rename overlay's maxLength.
        val title = rawTitle.trim().take(40)
        if (title.isBlank()) {
            showError("标题不能为空", false)
            return
        }
        // The overlay closes before the request, so a server failure shows only in the error bar.
        keyboard = null
        scope.launch {
            try {
                // A null patch result is treated as success, and the title is applied locally.
                api.patchConversation(t, id, title = title)?.let { updated ->
                    conversations = conversations.map { if (it.id == updated.id) updated else it }
                } ?: run {
                    conversations = conversations.map { if (it.id == id) it.copy(title = title) else it }
                }
                store.saveConversations(conversations)
            } catch (e: ApiException) {
                showError(e.message, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError("重命名失败：${e.message ?: "未知错误"}", false)
            }
        }
    }

    /**
     * The menu closes even when another conversation request makes this return early.
     */
    fun deleteConversation(id: String) {
        val t = token ?: return
        conversationMenuId = null
        if (conversationBusy) return
        conversationBusy = true
        scope.launch {
            try {
                // The local list and Store change only after the server confirms the delete.
                api.deleteConversation(t, id)
                conversations = conversations.filter { it.id != id }
                store.saveConversations(conversations)
                // 删的是当前会话：清视图
                if (currentConversationId == id) {
                    currentConversationId = null
                    store.currentConversationId = null
                    messages = emptyList()
                    store.saveHistory(emptyList())
                }
            } catch (e: ApiException) {
                showError(e.message, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError("删除失败：${e.message ?: "未知错误"}", false)
            } finally {
                conversationBusy = false
            }
        }
    }

    // --- 复制菜单 ---

    fun openCopyMenu(id: Long) { copyMenuMessageId = id }
    fun closeCopyMenu() { copyMenuMessageId = null }
    /**
     * Returns an empty string when the message no longer exists.
     */
    fun messageText(id: Long): String = messages.firstOrNull { it.id == id }?.content.orEmpty()

    // --- 账户 ---

    fun redeem(rawCode: String) {
        val t = token ?: return
        if (redeemBusy) return
        // Trimmed and upper-cased, so " abc-12 " becomes "ABC-12".
        val code = rawCode.trim().uppercase()
        if (code.isEmpty()) {
            showError("请输入兑换码", false)
            return
        }
        redeemBusy = true
        scope.launch {
            try {
                val res = api.redeem(t, code)
                // 刷新余额
                runCatching { api.me(t) }.onSuccess { applyAccount(it) }
                dialog = WaiDialogSpec(
                    title = "兑换成功",
                    message = "+${trimNumber(res.creditsAdded)} credits，当前余额 ${trimNumber(res.balance)}",
                    primaryLabel = "好的",
                    onPrimary = { dialog = null },
                )
            } catch (e: ApiException) {
                // The code "invalid_request" gets a fixed message; other codes show the server
                // text.
                val msg = when (e.code) {
                    "invalid_request" -> "兑换码无效或已使用"
                    else -> e.message
                }
                showError(msg, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError("兑换失败：${e.message ?: "未知错误"}", false)
            } finally {
                redeemBusy = false
            }
        }
    }

    /**
     * Opens a confirm dialog; logout happens only through its primary button.
     */
    fun requestLogout() {
        dialog = WaiDialogSpec(
            title = "退出登录",
            message = "将清除本机登录状态与当前对话，确定退出？",
            primaryLabel = "退出",
            onPrimary = { dialog = null; hardLogout() },
            secondaryLabel = "取消",
            onSecondary = { dialog = null },
        )
    }

    /**
     * Cancels the request and stream first so no chunk lands after the reset. It then clears the
     * in-memory session, the view and the stored session and conversations; the base URL is kept.
     */
    private fun hardLogout() {
        api.cancelActive()
        chatJob?.cancel()
        streaming = false
        token = null
        username = ""
        tier = "free"
        account = null
        models = emptyList()
        messages = emptyList()
        conversations = emptyList()
        currentConversationId = null
        conversationsOpen = false
        conversationMenuId = null
        selectedModelId = ""
        page = 0
        keyboard = null
        copyMenuMessageId = null
        // Cleared here, so callers that want to explain the logout call showError afterwards.
        errorText = null
        store.clearSession()
        store.clearConversations()
        store.selectedModelId = null
    }

    // --- 地址设置 ---

    fun openServerEditor() { serverEditorOpen = true }
    fun closeServerEditor() { serverEditorOpen = false }

    /**
     * The URL is always saved and applied. Logout happens only when the normalized value changed
     * while a token exists, because the old token belongs to the old server.
     */
    fun saveBaseUrl(raw: String) {
        val normalized = Store.normalizeBaseUrl(raw)
        val changed = normalized != baseUrl
        baseUrl = normalized
        store.baseUrl = normalized
        api.updateBaseUrl(normalized)
        serverEditorOpen = false
        if (changed && token != null) {
            hardLogout()
            showError("服务器地址已更新，请重新登录", false)
        }
    }

    // --- 错误条 ---

    fun showError(text: String, retryable: Boolean = false) {
        // Blank text is ignored, so the current message stays.
        if (text.isBlank()) return
        errorText = text
        errorRetryable = retryable
        // Cancelling the old timer gives each new message a full 4000 ms.
        errorJob?.cancel()
        errorJob = scope.launch {
            delay(4000)
            errorText = null
            errorRetryable = false
        }
    }

    /**
     * Cancels the pending timer so it cannot clear a later message early.
     */
    fun dismissError() {
        errorJob?.cancel()
        errorText = null
        errorRetryable = false
    }

    /**
     * Always reloads the account through refresh, whatever action raised the error.
     */
    fun retry() {
        dismissError()
        refresh()
    }

    // --- 派生展示值 ---

    val creditsBalance: Double get() = account?.credits?.balance ?: 0.0
    val creditsTokens: Long get() = account?.credits?.tokenEquivalent ?: 0L
    /**
     * With no account the limit is 1 and the used count is 0.
     */
    val freeLimit: Int get() = account?.free?.limit ?: 1
    val freeUsed: Int get() = account?.free?.usedToday ?: 0

    /** 免费额度的重置时间标签，取自服务器给出的 resetsAt */
    val freeResetLabel: String get() = formatResetsAt(account?.free?.resetsAt.orEmpty())

    /** 取 resetsAt 中 'T' 之后的 HH:mm，24:xx 显示为 00:xx；格式不符时原样返回 */
    fun formatResetsAt(raw: String): String {
        // Example: raw "T09:05:00" gives "09:05 重置" and "T24:30:00" gives "00:30 重置". A value
        // without 'T' yields an empty part and is returned unchanged.
        if (raw.isBlank()) return ""
        val hm = raw.substringAfter('T', "").take(5)
        if (hm.length != 5) return raw
        val pretty = if (hm.startsWith("24:")) "00:" + hm.substring(3) else hm
        return "$pretty 重置"
    }

    /**
     * Formats the balance's token equivalent through humanTokens; it shows 0 when there is no
     * account.
     */
    fun tokenEquivalentLabel(): String = "≈ ${humanTokens(creditsTokens)} tokens"
}
