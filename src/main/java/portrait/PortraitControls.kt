package portrait

import theme.CustomTheme
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import tv.zaltato.android.data.Data

/**
 * An icon button: [icon], or [checkedIcon] (when not 0) while [checked], turned by [rotation]
 * degrees; it answers a click only while [enabled], and is dimmed otherwise.
 */
@Composable
fun ToggleIcon(icon: Int, checkedIcon: Int, enabled: Boolean, rotation: Float, checked: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(12.dp)
    ) {
        Image(
            painter = painterResource(if (checked && checkedIcon != 0) checkedIcon else icon),
            contentDescription = null,
            modifier = Modifier.rotate(rotation).alpha(if (enabled) 1f else 0.4f)
        )
    }
}

/** The channels of the main version's list (Data), the chosen one marked; a tap reports the channel as the new selection. */
@Composable
fun SelectionPanel(selection: SelectionState, onSelect: (SelectionState) -> Unit) {
    val data = Data.getInstance()
    val channels = (0 until data.channelsCount).mapNotNull { data.getChannelById(data.getChannelIdByPosition(it)) }
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        items(channels, key = { it.id }) { channel ->
            val chosen = channel.id == selection.channelId
            BasicText(
                text = channel.name,
                style = TextStyle(color = if (chosen) CustomTheme.colors.accent else CustomTheme.colors.text),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (chosen) CustomTheme.colors.background2 else CustomTheme.colors.background)
                    .clickable { onSelect(SelectionState(1, channel.id)) }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            )
        }
    }
}
