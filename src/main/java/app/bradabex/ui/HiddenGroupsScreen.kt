/*
 * Draws a TV list of channel groups, each with a check mark, and leaves all state to the caller.
 * The `hidden` set of names decides each row's mark and the visible count. Clicks and Back presses
 * go out only through the callbacks, so the screen changes only when the caller passes a new
 * `hidden`. On entry, focus is moved to the Back button. Each row tracks its own focus highlight.
 */
package app.bradabex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.bradabex.data.ChannelGroup
import app.bradabex.tr
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2

/**
 * Choose which channel groups are shown.
 *
 * Every group is a row with a check in front of it; a click toggles the group.
 */
@Composable
fun HiddenGroupsScreen(
    groups: List<ChannelGroup>,
    hidden: Set<String>,
    onToggle: (String) -> Unit,
    onShowAll: () -> Unit,
    onBack: () -> Unit,
) {
    // The system back key and the on-screen Back button both end in the same onBack.
    BackHandler(onBack = onBack)

    val backFocus = remember { FocusRequester() }
    // Retry focusing Back over the first frames until the request succeeds.
    LaunchedEffect(Unit) {
        repeat(10) {
            // withFrameNanos suspends until the next frame, so each of the up to 10 tries runs
            // after another layout pass; requestFocus throws while backFocus is not yet attached,
            // and runCatching turns that into another try.
            withFrameNanos { }
            if (runCatching { backFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 36.dp)) {
        Text(
            tr("Hide folders", "Fela möppur"),
            color = Text1, style = MaterialTheme.typography.headlineMedium,
        )
        // The count subtracts every entry of hidden from the group total, whether or not it names
        // a listed group; with 20 groups and 3 hidden names it reads "17 of 20".
        Text(
            tr(
                "Untick folders you don't want to see. ${groups.size - hidden.size} of " +
                    "${groups.size} visible.",
                "Hakaðu úr möppur sem þú vilt ekki sjá. ${groups.size - hidden.size} af " +
                    "${groups.size} sýnilegar.",
            ),
            color = Text2, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(14.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // This FocusRequester is the one the startup effect above keeps trying to focus.
            TvButton(tr("Back", "Til baka"),
                modifier = Modifier.focusRequester(backFocus), onClick = onBack)
            // Show all appears only while at least one name is in hidden.
            if (hidden.isNotEmpty()) {
                TvButton(tr("Show all", "Sýna allar"), onClick = onShowAll)
            }
        }
        Spacer(Modifier.height(14.dp))

        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
        ) {
            items(groups.size) { index ->
                val g = groups[index]
                // Rows are matched to hidden by name, so groups that share a name show the same
                // mark and toggle together.
                val shown = g.name !in hidden
                // Only the name is passed back; the row changes once the caller supplies an
                // updated hidden set.
                GroupCheck(g.name, g.count, shown, onClick = { onToggle(g.name) })
            }
        }
    }
}

@Composable
private fun GroupCheck(name: String, count: Int, shown: Boolean, onClick: () -> Unit) {
    // Per-row flag driving the highlight; it is set only by the onFocusChanged callback below.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (focused) Accent.copy(alpha = 0.28f) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (shown) "☑" else "☐",
            color = if (shown) Accent else Text2,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.width(16.dp))
        Text(
            name,
            color = if (shown) Text1 else Text2,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(count.toString(), color = Text2, style = MaterialTheme.typography.bodyMedium)
    }
}
