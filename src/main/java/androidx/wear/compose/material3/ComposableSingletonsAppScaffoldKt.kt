package androidx.wear.compose.material3

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AppScaffoldKt` {
  /**
   * Shared slot that shows TimeText with its default arguments.
   */
  internal val `lambda$1323058218`: @Composable() (() -> Unit) = {
       TimeText() }
}
