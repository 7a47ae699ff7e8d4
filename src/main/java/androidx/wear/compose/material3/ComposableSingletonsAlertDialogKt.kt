package androidx.wear.compose.material3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material3.internal.Icons
import androidx.wear.compose.material3.internal.Strings
import androidx.wear.compose.material3.internal.getString

/**
 * Nothing here captures state, so each lambda is built once and shared by every caller, keeping
 * the same instance across recompositions.
 */
internal object `ComposableSingletons$AlertDialogKt` {
  /**
   * Confirm icon is 28.dp square and centred vertically in its row, with its description taken
   * from the confirm-button string resource.
   */
  internal val `lambda$1573823093`: @Composable() (RowScope.() -> Unit) =
      {
        Icon(
            imageVector = Icons.Check, contentDescription =
                getString(
                  Strings(R.string.wear_m3c_alert_dialog_content_description_confirm_button)
                ), modifier = Modifier.size(28.dp).align(Alignment.CenterVertically)
        )
      }

  /**
   * Dismiss counterpart to the confirm icon, with the same size and centring.
   */
  internal val `lambda$-1467823425`: @Composable() (RowScope.() -> Unit) =
      {
        Icon(
            imageVector = Icons.Close, contentDescription =
                getString(
                  Strings(R.string.wear_m3c_alert_dialog_content_description_dismiss_button)
                ), modifier = Modifier.size(28.dp).align(Alignment.CenterVertically)
        )
      }

  /**
   * A spacer item adding AlertContentTopSpacing of height.
   */
  internal val `lambda$-100766639`: @Composable() (ScalingLazyListItemScope.() -> Unit) =
      {
              Spacer(Modifier.height(AlertContentTopSpacing))
            }
}
