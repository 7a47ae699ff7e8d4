package com.zennelin.wearai

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.zennelin.wearai.data.Store
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch")
class LoginScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startShowsLoginScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("WearAI").assertIsDisplayed()
        compose.onNodeWithText("用户名").assertExists()
        compose.onNodeWithText("密码（≥8 位）").assertExists()
        compose.onNodeWithText("登录").assertExists()
        compose.onNodeWithText(Store.DEFAULT_BASE_URL).assertExists()
    }
}
