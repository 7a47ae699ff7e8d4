/*
 * Hosts the Compose UI for the watch app and feeds adb debug commands into it. The launch intent
 * and each later intent go through debugIntent into the debugCommand state, which is null unless
 * the build is debuggable and wai_cmd is non-blank. Inside the theme, one Store and one
 * WearAiState are kept across recompositions, bootstrap runs once, and an effect keyed on
 * debugCommand passes the wai_* extras to runDebugCommand.
 */
package com.zennelin.wearai

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zennelin.wearai.data.Store
import com.zennelin.wearai.ui.WearAiApp
import com.zennelin.wearai.ui.theme.WaiTheme

class MainActivity : ComponentActivity() {
    // Debuggable 专用：adb 启动带 -e wai_cmd ... 的命令直驱，见 WearAiState.runDebugCommand
    private val debugCommand = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 保持常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The launch intent is filtered the same way as intents delivered later to onNewIntent.
        debugCommand.value = debugIntent(intent)
        setContent {
            WaiTheme {
                val store = remember { Store(applicationContext) }
                val scope = rememberCoroutineScope()
                // The state is built from the remembered store and the composition's scope, so
                // both must exist first.
                val state = remember { WearAiState(store, scope) }
                LaunchedEffect(Unit) { state.bootstrap() }
                // 每条新命令（值变化）触发一次
                LaunchedEffect(debugCommand.value) {
                    // Missing extras become empty strings, and wai_page becomes null unless it
                    // parses as an integer: "3" gives 3, "x" gives null.
                    debugCommand.value?.let { intent ->
                        state.runDebugCommand(
                            intent.getStringExtra("wai_cmd") ?: "",
                            intent.getStringExtra("wai_user") ?: "",
                            intent.getStringExtra("wai_pass") ?: "",
                            intent.getStringExtra("wai_text") ?: "",
                            intent.getStringExtra("wai_code") ?: "",
                            intent.getStringExtra("wai_page")?.toIntOrNull(),
                        )
                    }
                }
                WearAiApp(state)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Intent does not override equals, so resending identical extras still yields a new key
        // and runs the command again.
        debugCommand.value = debugIntent(intent)
    }

    /** 只认 debuggable 包带 wai_cmd 的 intent；release 包一律忽略 */
    private fun debugIntent(i: Intent?): Intent? {
        if (i == null || i.getStringExtra("wai_cmd").isNullOrBlank()) return null
        // Tests the FLAG_DEBUGGABLE bit of the installed package's flags.
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return if (debuggable) i else null
    }
}
