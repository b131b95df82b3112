package app.bradabex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.bradabex.data.HomeModel
import app.bradabex.data.HomeModel.RowView
import app.bradabex.ui.theme.Accent as accent
import app.bradabex.ui.theme.Bad as bad
import app.bradabex.ui.theme.Text1 as text1
import app.bradabex.ui.theme.Text2 as text2
import app.bradabex.ui.theme.Warn as warn

/** Aðalskjámyndin: flokkar til hliðar og listi rása. Engar dálkahausar —
 *  hver lína sýnir númer, heiti, „Nú"-dagskrárlínu og „Næst". Smellur opnar rásina. */
@Composable
fun HomeScreen(
    state: HomeState,
    onOpen: (RowView) -> Unit,
    onRefresh: () -> Unit,
    onEdit: () -> Unit,
    onVod: () -> Unit,
    onSync: () -> Unit,
    onSettings: () -> Unit,
) {
    // Valinn flokkur; fellur niður ef hann er ekki lengur í listanum.
    var group by remember { mutableStateOf<String?>(null) }
    // A group that is no longer in state.groups counts as no selection. The remembered value is
    // kept, so it becomes selected again if a later refresh brings that group back.
    val current = group?.takeIf { g -> state.groups.any { it.name == g } }
    val rows = state.rows
    // Refiltered only when the rows list or the effective group changes. The remember keys are
    // compared with equals, so a new but equal rows list reuses the cached result.
    val shown = remember(rows, current) { HomeModel.forGroup(rows, current) }

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TvRail(
            title = "FLOKKAR",
            groups = state.groups.map { it.name to it.count },
            current = current,
            onSelect = { group = it },
        )

        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Header(state, onRefresh, onEdit, onVod, onSync, onSettings)
            state.notice?.let {
                Text(
                    it,
                    color = warn,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 28.dp, vertical = 2.dp),
                )
            }
            when {
                // Loading is checked before error, so an error from an earlier attempt stays
                // hidden while a new load runs with no rows. Both full-screen states apply only
                // when rows is empty. With rows present, the old list stays visible during a
                // refresh or after a failure.
                state.loading && rows.isEmpty() -> CenterText("Sæki lista og dagskrá…")
                state.error != null && rows.isEmpty() -> ErrorBox(state.error, onRefresh, onEdit)
                // Rows exist but the selected group filters every one of them out.
                shown.isEmpty() -> CenterText("Engar rásir í þessum flokki")
                else -> ChannelList(shown, onOpen, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Header(
    state: HomeState,
    onRefresh: () -> Unit,
    onEdit: () -> Unit,
    onVod: () -> Unit,
    onSync: () -> Unit,
    onSettings: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    state.playlist?.name ?: "Bradabex",
                    color = text1,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val meta = buildString {
                    // channelCount and rows.size are separate numbers and can differ, so both are
                    // shown.
                    append("${state.channelCount} rásir · ${state.rows.size} línur")
                    // A fetchedAt of 0 or less means there is no fetch time to show, so the time
                    // part is left out.
                    if (state.fetchedAt > 0) append(" · sótt ${hhmm(state.fetchedAt)}")
                }
                Text(
                    meta,
                    color = text2,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // This label also shows during a refresh while the previous list is still on screen.
            if (state.loading) {
                Text("Uppfæri…", color = accent, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(14.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TvButton("Endurnýja", onClick = onRefresh)
            TvButton("Breyta hlekk", onClick = onEdit)
            TvButton("Myndir", onClick = onVod)
            TvButton("Horfa saman", onClick = onSync)
            TvButton("Stillingar", onClick = onSettings)
        }
    }
}

@Composable
private fun ChannelList(rows: List<RowView>, onOpen: (RowView) -> Unit, modifier: Modifier = Modifier) {
    val firstFocus = remember { FocusRequester() }
    // Keyed on Unit, so this runs only when ChannelList enters composition. Switching groups keeps
    // the list composed and does not move focus back to the first row.
    LaunchedEffect(Unit) { firstFocus.requestFocus() }
    LazyColumn(modifier.fillMaxWidth()) {
        items(rows.size) { i ->
            val r = rows[i]
            // Only the first row carries the requester that the effect above focuses.
            ChannelItem(r, if (i == 0) Modifier.focusRequester(firstFocus) else Modifier) { onOpen(r) }
        }
    }
}

@Composable
private fun ChannelItem(r: RowView, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // The clickable has no indication, so this tint is the only visible focus cue. It works only
    // because the same interaction source is passed to clickable below.
    val bg = if (focused) accent.copy(alpha = 0.20f) else Color.Transparent
    Column(
        modifier
            .fillMaxWidth()
            .background(bg)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                r.number.toString(),
                color = text2,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.width(48.dp),
            )
            Text(
                r.name,
                color = text1,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The count appears only when a row has more than one variant.
            if (r.variants > 1) {
                Text("${r.variants} afbrigði", color = text2, style = MaterialTheme.typography.labelSmall)
            }
        }
        Row(Modifier.padding(start = 48.dp, top = 1.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no current entry the line reads "Engin dagskrá". The "Næst" text is still shown
            // if a next entry exists.
            val nowText = r.now?.let { "Nú ${hhmm(it.start)}–${hhmm(it.stop)} · ${it.title}" } ?: "Engin dagskrá"
            Text(
                nowText,
                color = text2,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Both texts have weight 1f, so when a next entry exists they split the row width
            // equally. Without one, the now text takes the whole row.
            r.next?.let {
                Spacer(Modifier.width(16.dp))
                Text(
                    "Næst ${hhmm(it.start)} · ${it.title}",
                    color = text2.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun CenterText(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = text2, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ErrorBox(error: String, onRefresh: () -> Unit, onEdit: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Náði ekki í listann", color = bad, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(error, color = text2, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the refresh and edit actions are offered here, matching the two callbacks
            // ErrorBox receives.
            TvButton("Reyna aftur", primary = true, onClick = onRefresh)
            TvButton("Breyta hlekk", onClick = onEdit)
        }
    }
}
