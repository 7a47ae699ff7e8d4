package androidx.wear.compose.material3

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ScaffoldKt` {
  /**
   * An empty slot that composes nothing and serves as a shared no-op.
   */
  internal val `lambda$-1152405368`: @Composable() (() -> Unit) = {
       }
}
