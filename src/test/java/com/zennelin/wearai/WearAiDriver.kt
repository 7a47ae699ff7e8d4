/*
 * Drives MainActivity under Robolectric. launch builds and resumes the activity, and must run
 * before anything that uses controller or activity. Later calls find nodes in the Compose
 * semantics tree. node and texts only count nodes lying horizontally within the root, so pager
 * pages off to the left or right are ignored. tap, hold and type act on what they find and then
 * wait for idle. voice and command feed intents to the running activity; settle and waitForText
 * wait on the screen; clipboard, openedUrl and shot read results back.
 */
package com.zennelin.wearai

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.zennelin.wearai.data.Store
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives MainActivity under Robolectric the way a user does: taps, long presses, typing, swipes,
 * voice input and `am start -e wai_cmd ...` commands. Shared by the tests and [WearAiLauncher].
 */
class WearAiDriver(val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by launch, and replaced on each relaunch.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** Writes the server address as the server editor would, marks the install debuggable, launches. */
    fun launch(server: String? = null, debuggable: Boolean = true): WearAiDriver {
        // Written through Store before the activity exists, so the app reads the address when it
        // starts.
        if (server != null) Store(app).baseUrl = server
        // The flag is OR'ed in, so other flags stay. With debuggable false the flags are left as
        // they were, not cleared.
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // setup runs create, start and resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        return this
    }

    /** What `adb shell am start -e wai_cmd NAME -e wai_KEY VALUE ...` delivers to the running activity. */
    fun command(name: String, vararg extras: Pair<String, String>) {
        val intent = Intent(app, MainActivity::class.java).putExtra("wai_cmd", name)
        // Keys get the wai_ prefix unless they already have it, so "user" becomes "wai_user".
        extras.forEach { (k, v) -> intent.putExtra(if (k.startsWith("wai_")) k else "wai_$k", v) }
        // Delivered to the running activity as a new intent rather than a relaunch.
        controller.newIntent(intent)
        compose.waitForIdle()
    }

    /** The displayed node that shows [text] (whole, else in part), or has it as its content description. */
    fun node(text: String): SemanticsNodeInteraction {
        val whole = hasText(text) or hasContentDescription(text)
        val part = hasText(text, substring = true) or hasContentDescription(text, substring = true)
        // Waits for any visible partial match, then prefers an exact match when one is shown.
        compose.waitUntil(WAIT_MS) { displayed(part).isNotEmpty() }
        val matcher = if (displayed(whole).isNotEmpty()) whole else part
        // displayed returns indices into the same onAllNodes list, so the first visible match is
        // picked even when earlier matches lie on another page.
        return compose.onAllNodes(matcher)[displayed(matcher).first()].also { node ->
            // Below the fold of a scrolling page: scrolled to, as a user would with the crown.
            runCatching { node.performScrollTo() }
        }
    }

    /**
     * Keeps nodes that overlap the root horizontally. With a 454 px root, a node 454 px wide at x
     * = -454 (right edge 0) is dropped, and so is one at x = 454.
     */
    private fun displayed(matcher: SemanticsMatcher): List<Int> =
        compose.onAllNodes(matcher).fetchSemanticsNodes().withIndex()
            .filter { (_, n) -> n.positionInRoot.x.let { it + n.size.width > 0 && it < rootWidth() } }
            .map { it.index }

    private fun rootWidth(): Float = compose.onRoot().fetchSemanticsNode().size.width.toFloat()

    /**
     * waitForIdle after each action lets recomposition and effects run before the next step.
     */
    fun tap(text: String) { node(text).performClick(); compose.waitForIdle() }

    fun hold(text: String) { node(text).performTouchInput { longClick() }; compose.waitForIdle() }

    /** Replaces the text of the field that shows [text] (its placeholder or its content). */
    fun type(text: String, value: String) {
        // Matches an editable node whose own text, or a descendant's text, equals text, so either
        // the placeholder or the current content finds it. The unmerged tree keeps those
        // descendants visible, and the first match is used.
        val field = hasSetTextAction() and (hasText(text) or hasAnyDescendant(hasText(text)))
        compose.waitUntil(WAIT_MS) { compose.onAllNodes(field, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(field, useUnmergedTree = true)[0].performTextReplacement(value)
        compose.waitForIdle()
    }

    fun swipe(left: Boolean) {
        // The swipe runs over the whole root, not over a particular node.
        compose.onRoot().performTouchInput { if (left) swipeLeft() else swipeRight() }
        compose.waitForIdle()
    }

    /** Stands in for the watch's speech recognizer: the mic's intent is answered with [text]. */
    fun voice(text: String) {
        val recognizer = ComponentName(app, "$PACKAGE.Recognizer")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(recognizer)
        pm.addIntentFilterForActivity(recognizer, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        tap("语音输入")
        // The intent the mic started for a result is answered with RESULT_OK and the text in
        // EXTRA_RESULTS.
        val started = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        // The recognizer is removed again, so later mic taps find none and open the keyboard.
        pm.removeActivity(recognizer)
        compose.waitForIdle()
    }

    /** Lets the app's requests be answered: waits until the screen has been still for a while. */
    fun settle(maxMs: Long = WAIT_MS) {
        // Polls every STEP_MS. The real sleep lets network threads answer, and the main looper and
        // the Compose clock are both advanced by the same step.
        val end = System.currentTimeMillis() + maxMs
        var last = texts()
        var stillSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(STEP_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            compose.mainClock.advanceTimeBy(STEP_MS)
            compose.waitForIdle()
            val now = texts()
            // Texts that show work in progress count as change, so settling waits them out.
            val busy = now.any { it == "停止" || it == "请稍候…" || it == "处理中…" }
            // Returns once the texts have stayed the same for STILL_MS (600 ms). After maxMs it
            // simply returns without failing.
            if (now != last || busy) { last = now; stillSince = System.currentTimeMillis() }
            else if (System.currentTimeMillis() - stillSince >= STILL_MS) return
        }
    }

    /**
     * Substring match on any collected text, waiting up to WAIT_MS.
     */
    fun waitForText(text: String) = compose.waitUntil(WAIT_MS) { texts().any { text in it } }

    /** The texts and content descriptions on screen, top to bottom. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        val width = rootWidth()
        // Walks the unmerged tree, so texts inside merged nodes are listed separately. A node
        // outside the root horizontally, or with zero width, contributes nothing, but its children
        // are still walked.
        fun walk(n: SemanticsNode) {
            val b = n.boundsInRoot
            if (b.width > 0 && b.right > 0 && b.left < width) {
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
                n.config.getOrNull(SemanticsProperties.Text)?.let { t -> out += t.map { it.text } }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        // Blank entries are dropped.
        return out.filter { it.isNotBlank() }
    }

    /**
     * Returns the first item of the primary clip, or null when nothing was copied.
     */
    fun clipboard(): String? =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    /** The address of the last activity the app opened with ACTION_VIEW. */
    fun openedUrl(): String? = shadowOf(app).peekNextStartedActivity()?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * Draws the decor view into a bitmap of its own size and writes it as a PNG, creating the
     * parent directories first.
     */
    fun shot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        const val PACKAGE = "com.zennelin.wearai"
        /**
         * Upper bound for every wait in the driver and the tests.
         */
        const val WAIT_MS = 10_000L
        const val STEP_MS = 50L
        const val STILL_MS = 600L
    }
}
