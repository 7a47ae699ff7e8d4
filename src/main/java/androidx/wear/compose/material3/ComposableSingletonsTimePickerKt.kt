package androidx.wear.compose.material3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.internal.Icons
import androidx.wear.compose.material3.internal.Strings
import androidx.wear.compose.material3.internal.getString

internal object `ComposableSingletons$TimePickerKt` {
  /**
   * Fixed at 24.dp. Because wrapContentSize follows size, an icon that measures smaller is centred
   * within that box. The description comes from the picker confirm-button string resource.
   */
  internal val `lambda$-412386922`: @Composable() (RowScope.() -> Unit) =
      {
        Icon(
            imageVector = Icons.Check, contentDescription =
                getString(
                  Strings(R.string.wear_m3c_picker_confirm_button_content_description)
                ), modifier = Modifier.size(24.dp).wrapContentSize(align = Alignment.Center)
        )
      }
}
