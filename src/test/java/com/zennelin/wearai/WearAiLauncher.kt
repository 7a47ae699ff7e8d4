/*
 * Drives the real app under Robolectric from a step file and prints what the screen shows after
 * each step. The one test method launches a WearAiDriver against the server named by a system
 * property and lets it settle. It then reads the step file, skips blank lines and lines starting
 * with '#', and dispatches each step on its first word. Clipboard and opened URL are kept in local
 * variables, so each is printed only when it changes. Extras for `cmd` go through a helper that
 * joins loose words back onto the previous value.
 */
package com.zennelin.wearai

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the real MainActivity on a round watch screen and lets a user drive it from a step
 * file, one step a line. Not a test; run it by name:
 *
 *     mvn -B test -Dtest=WearAiLauncher -Dwai.server=http://127.0.0.1:8799 -Dwai.script=FILE
 *
 * Steps: `cmd NAME key=value ...`, `tap TEXT`, `hold TEXT`, `type TEXT VALUE` (VALUE is the last word), `swipe left|right`,
 * `voice TEXT`, `wait [MS]`, `shot FILE`. After each step it prints the texts on screen, and what the
 * app put on the clipboard or opened with ACTION_VIEW when that changes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch")
class WearAiLauncher {
    /**
     * The empty rule starts no activity of its own; WearAiDriver.launch brings up the app and is
     * handed this rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        // A blank or missing wai.server is passed to launch as null.
        val driver = WearAiDriver(compose).launch(System.getProperty("wai.server")?.takeIf { it.isNotBlank() })
        driver.settle()
        println("> start\n  screen: ${driver.texts().joinToString(" | ")}")
        var clip: String? = null
        var opened: String? = null
        // Without wai.script the script is empty, and only the start screen is printed.
        val script = System.getProperty("wai.script")?.let { File(it).readLines() }.orEmpty()
        for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val verb = line.substringBefore(' ')
            // A one-word step gets an empty rest, so a bare `wait` has no number and falls back to
            // WAIT_MS.
            val rest = line.substringAfter(' ', "")
            when (verb) {
                "cmd" -> driver.command(rest.substringBefore(' '), *extras(rest.substringAfter(' ', "")))
                "tap" -> driver.tap(rest)
                "hold" -> driver.hold(rest)
                "type" -> driver.type(rest.substringBeforeLast(' '), rest.substringAfterLast(' ', ""))
                "swipe" -> driver.swipe(rest == "left")
                "voice" -> driver.voice(rest)
                "wait" -> driver.settle(rest.toLongOrNull() ?: WearAiDriver.WAIT_MS)
                "shot" -> driver.shot(File(rest))
                else -> error("unknown step: $line")
            }
            println("> $line\n  screen: ${driver.texts().joinToString(" | ")}")
            // Both trackers start at null, so the first value that differs from null is printed;
            // after that only changes are printed.
            driver.clipboard().takeIf { it != clip }?.let { clip = it; println("  clipboard: $it") }
            driver.openedUrl().takeIf { it != opened }?.let { opened = it; println("  opened: $it") }
        }
    }

    /** `key=value` pairs; a word without '=' continues the previous value. */
    private fun extras(text: String): Array<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        for (word in text.split(' ').filter { it.isNotEmpty() }) {
            // Example: "text=hello world n=2" gives text→"hello world" and n→"2". A leading word
            // without '=' becomes a key with an empty value, so "foo bar=1" gives foo→"" and
            // bar→"1".
            if ('=' in word || out.isEmpty()) out += word.substringBefore('=') to word.substringAfter('=', "")
            else out[out.lastIndex] = out.last().let { it.first to it.second + " " + word }
        }
        return out.toTypedArray()
    }
}
