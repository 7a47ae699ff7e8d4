package androidx.wear.compose.material3

import androidx.compose.runtime.Composable

/**
 * Each icon appears in two identical lambdas that draw the same default icon.
 */
internal object `ComposableSingletons$ConfirmationDialogKt` {
  internal val `lambda$1345960227`: @Composable() (() -> Unit) = {
       ConfirmationDialogDefaults.SuccessIcon() }

  internal val `lambda$444637493`: @Composable() (() -> Unit) = {
       ConfirmationDialogDefaults.SuccessIcon() }

  internal val `lambda$-529254294`: @Composable() (() -> Unit) = {
       ConfirmationDialogDefaults.ConnectionFailureIcon() }

  internal val `lambda$-180141810`: @Composable() (() -> Unit) = {
       ConfirmationDialogDefaults.ConnectionFailureIcon() }
}
