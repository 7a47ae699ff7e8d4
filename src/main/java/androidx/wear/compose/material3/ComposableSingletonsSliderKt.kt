package androidx.wear.compose.material3

import androidx.compose.runtime.Composable

/**
 * The decrease and increase icons each appear twice, and each pair draws the same default icon.
 */
internal object `ComposableSingletons$SliderKt` {
  internal val `lambda$506000321`: @Composable() (() -> Unit) = {
       SliderDefaults.DecreaseIcon() }

  internal val `lambda$1520149861`: @Composable() (() -> Unit) = {
       SliderDefaults.IncreaseIcon() }

  internal val `lambda$-1978943878`: @Composable() (() -> Unit) = {
       SliderDefaults.DecreaseIcon() }

  internal val `lambda$1941843998`: @Composable() (() -> Unit) = {
       SliderDefaults.IncreaseIcon() }
}
