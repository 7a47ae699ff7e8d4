package androidx.wear.compose.material3

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$OpenOnPhoneDialogKt` {
  /**
   * Shared slot showing OpenOnPhoneDialogDefaults.Icon with its defaults.
   */
  internal val `lambda$-561710784`: @Composable() (() -> Unit) = {
       OpenOnPhoneDialogDefaults.Icon() }
}
