/*
 * Draws the home screen: a rail of folders on the left and, beside it, a header with action
 * buttons above a notice, a status message or the channel list. HomeScreen keeps all arranging
 * state itself: the rail's marked and held groups, and the folder's marked and held rows. It
 * passes that state down to TvRail and ChannelList and turns their callbacks into onMoveGroup,
 * onMove, onToTop and onHideGroups calls for the caller. Focus crosses between the panes through
 * two FocusRequesters: the rail's right key asks for the row requester, and the list's left key
 * asks for the rail's. ChannelItem draws one row with its marks, badges, schedule lines and a
 * progress bar.
 */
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
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.bradabex.data.ChannelHealth
import app.bradabex.data.FolderOrder
import app.bradabex.data.HomeModel
import app.bradabex.data.HomeModel.RowView
import app.bradabex.tr
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Bad
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2
import app.bradabex.ui.theme.Warn

/** Aðalskjámyndin: flokkar til hliðar og listi rása. Engar dálkahausar —
 *  hver lína sýnir númer, heiti, „Nú"-dagskrárlínu og „Næst". Smellur opnar rásina.
 *
 * The rail holds the personal folders ([special]) and the groups; in arrange mode groups are
 * marked and put on top, held and stepped, or hidden. The list shows the folder's [rows]; in my
 * order (or in the favourites) it is arranged the same way. Holding OK on a row toggles it as a
 * favourite. */
@Composable
fun HomeScreen(
    state: HomeState,
    group: String?,
    onGroup: (String?) -> Unit,
    focusKey: String?,
    rows: List<RowView>,
    sort: String?,
    onSort: (String) -> Unit,
    onMove: (from: Int, to: Int) -> Unit,
    onToTop: (keys: Set<String>) -> Unit,
    onMoveGroup: (name: String, delta: Int) -> Unit,
    onHideGroups: (names: Set<String>) -> Unit,
    onOpen: (RowView) -> Unit,
    onRefresh: () -> Unit,
    onEdit: () -> Unit,
    onSync: () -> Unit,
    onSettings: () -> Unit,
    onLeft: () -> Boolean,
    updateAvailable: Boolean,
    special: List<Pair<String, Int>>,
    canArrange: Boolean,
    isFavourites: Boolean,
    favourites: Set<String>,
    health: Map<String, Int>,
    onToggleFav: (RowView) -> Unit,
) {
    // Arranging the rail's groups: marked ones and the one held.
    var railArranging by remember { mutableStateOf(false) }
    // Not keyed, so the rail's arranging state survives a change of folder.
    var railMarks by remember { mutableStateOf(emptySet<String>()) }
    var railHeld by remember { mutableStateOf<String?>(null) }
    // Arranging the folder's rows, by row key.
    var arrangeOn by remember(group) { mutableStateOf(false) }
    // Keyed on group, like arrangeOn, so selecting another folder drops arrange mode, marks and
    // the held row for the list.
    var marks by remember(group) { mutableStateOf(emptySet<String>()) }
    var held by remember(group) { mutableStateOf<String?>(null) }
    // Which walkthrough shows: folders or channels.
    var help by remember { mutableStateOf<String?>(null) }
    // railFocus goes to TvRail as selectedFocus. rowFocus goes to ChannelList as firstFocus, which
    // hangs it on exactly one row.
    val railFocus = remember { FocusRequester() }
    val rowFocus = remember { FocusRequester() }
    // The favourites folder can always be arranged. Any other folder can be arranged only with
    // canArrange and the custom order; with canArrange but another sort, the arrange button is
    // hidden.
    val rowsArrangeable = (canArrange && sort == FolderOrder.CUSTOM) || isFavourites
    // Changing sort does not reset arrangeOn, so leaving the custom order pauses arranging and
    // returning to it resumes arranging.
    val arranging = arrangeOn && rowsArrangeable

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // onRight wraps requestFocus in runCatching because Compose throws when a requester is not
        // attached, for example while the list shows a message instead of rows. onTop reads the
        // order once; marked names keep that order. With groups [A,B,C,D] and marks {D,B}, B takes
        // 1 step of -1 and D takes 2. Earlier moves only shuffle groups above a later marked name,
        // so its index from the one-time read stays true.
        TvRail(
            title = "FLOKKAR",
            groups = state.groups.map { it.name to it.count },
            current = group,
            onSelect = { onGroup(it) },
            onRight = { runCatching { rowFocus.requestFocus() }.isSuccess },
            selectedFocus = railFocus,
            onLeft = onLeft,
            arranging = railArranging,
            marks = railMarks,
            held = railHeld,
            onArrange = {
                railArranging = !railArranging
                railMarks = emptySet(); railHeld = null
                if (railArranging) help = tr("folders", "möppum")
            },
            onToggleMark = { name -> railMarks = if (name in railMarks) railMarks - name else railMarks + name },
            onHold = { railHeld = it },
            onStep = { name, delta -> onMoveGroup(name, delta) },
            onTop = {
                // One step at a time, each from where the last left it: the marked groups rise to the
                // top in their order.
                val names = state.groups.map { it.name }
                names.filter { it in railMarks }.forEachIndexed { target, name ->
                    repeat(names.indexOf(name) - target) { onMoveGroup(name, -1) }
                }
                railMarks = emptySet()
            },
            pinned = special,
        )

        // Takes whatever width the rail leaves.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The trailing block fills Header's more slot, so these buttons follow the fixed ones
            // in the same wrapping row.
            Header(state, onRefresh, onEdit, onSync, onSettings, updateAvailable) {
                if (sort != null) {
                    // Null sort hides the button; each press asks for FolderOrder.next of the
                    // current order.
                    TvButton(tr("Sort: ", "Röðun: ") + FolderOrder.label(sort)) { onSort(FolderOrder.next(sort)) }
                }
                if (rowsArrangeable) {
                    // The button shows only when rowsArrangeable holds, so arranging equals
                    // arrangeOn here. Each press clears marks and the held row; the walkthrough is
                    // set only on entering.
                    TvButton(if (arranging) tr("✓ Done", "✓ Búið") else tr("↕ Arrange channels", "↕ Raða rásum"), primary = arranging) {
                        arrangeOn = !arranging
                        marks = emptySet(); held = null
                        if (arrangeOn) help = tr("channels", "rásum")
                    }
                }
                // Shown only while arranging with at least one mark; the label counts the marks,
                // and the marks are cleared after handing them to onToTop.
                if (arranging && marks.isNotEmpty()) {
                    TvButton(tr("⤒ Move ${marks.size} to top", "⤒ Færa ${marks.size} efst"), primary = true) {
                        onToTop(marks); marks = emptySet()
                    }
                }
                // Acts on the rail's marks, though it sits in the list's header.
                if (railArranging && railMarks.isNotEmpty()) {
                    TvButton(tr("Hide ${railMarks.size} folders", "Fela ${railMarks.size} möppur")) {
                        onHideGroups(railMarks); railMarks = emptySet()
                    }
                }
            }
            // Shown above whichever content follows, even above the list.
            state.notice?.let {
                Text(
                    it,
                    color = Warn,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 28.dp, vertical = 2.dp),
                )
            }
            when {
                // state.rows is every row, while rows is only the selected folder's. Loading and
                // error take over the pane only while nothing at all has loaded; once rows exist,
                // the list stays up during a reload or after a failed one.
                state.loading && state.rows.isEmpty() -> CenterText("Sæki lista og dagskrá…")
                state.error != null && state.rows.isEmpty() -> ErrorBox(state.error, onRefresh, onEdit)
                // Rows exist but the selected folder holds none of them.
                rows.isEmpty() -> CenterText(if (isFavourites) tr("Hold OK on a channel to add it here", "Haltu OK inni á rás til að bæta henni hér við")
                    else "Engar rásir í þessum flokki")
                else -> ChannelList(
                    rows, focusKey, rowFocus, favourites, health, arranging, marks, held,
                    onOpen = onOpen,
                    onToggleFav = onToggleFav,
                    onMark = { key -> marks = if (key in marks) marks - key else marks + key },
                    onHold = { held = it },
                    onStep = { from, delta -> if (from + delta in rows.indices) onMove(from, from + delta) },
                    onTop = { onToTop(marks); marks = emptySet() },
                    onLeft = { runCatching { railFocus.requestFocus() }.isSuccess },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    // Set only on entering either arrange mode; dismissing clears it.
    help?.let { what -> ArrangeHelp(what) { help = null } }
}

/**
 * Header shows the playlist name, or the app name when there is none, then counts and the fetch
 * time. An "updating" label appears while loading. Below sits a wrapping row of fixed buttons
 * followed by the caller's extra ones.
 */
@Composable
private fun Header(
    state: HomeState,
    onRefresh: () -> Unit,
    onEdit: () -> Unit,
    onSync: () -> Unit,
    onSettings: () -> Unit,
    updateAvailable: Boolean,
    more: @Composable () -> Unit,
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
                    color = Text1,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A fetchedAt of 0 or less counts as never fetched and leaves the time off. The
                // channel count and the row count are separate figures.
                val meta = buildString {
                    append("${state.channelCount} rásir · ${state.rows.size} línur")
                    if (state.fetchedAt > 0) append(" · sótt ${hhmm(state.fetchedAt)}")
                }
                Text(
                    meta,
                    color = Text2,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Shown while loading even when the list is already on screen.
            if (state.loading) {
                Text("Uppfæri…", color = Accent, style = MaterialTheme.typography.labelMedium)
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
            TvButton("Horfa saman", onClick = onSync)
            // An update on offer marks the way to it.
            TvButton(if (updateAvailable) "Stillingar ⬆️" else "Stillingar", primary = updateAvailable, onClick = onSettings)
            more()
        }
    }
}

/**
 * Lists the rows and wires the arrange keys. Every callback speaks in row keys or indices, and
 * HomeScreen holds the state they change.
 */
@Composable
private fun ChannelList(
    rows: List<RowView>,
    focusKey: String?,
    firstFocus: FocusRequester,
    favourites: Set<String>,
    health: Map<String, Int>,
    arranging: Boolean,
    marks: Set<String>,
    held: String?,
    onOpen: (RowView) -> Unit,
    onToggleFav: (RowView) -> Unit,
    onMark: (String) -> Unit,
    onHold: (String?) -> Unit,
    onStep: (from: Int, delta: Int) -> Unit,
    onTop: () -> Unit,
    onLeft: () -> Boolean,
    modifier: Modifier = Modifier,
) {
    // The row opened last (or else the first) carries the requester, and takes focus again on
    // return; its index is read once, so the list opens around it.
    val at = rows.indexOfFirst { HomeModel.keyOf(it) == focusKey }.coerceAtLeast(0)
    // Three rows are left above the target. At 10 the list starts at 7; at 2 it starts at 0. The
    // state is remembered, so this index applies only on first composition.
    val listState = rememberLazyListState((at - 3).coerceAtLeast(0))
    // Keyed on Unit, so it runs once when the list enters composition.
    LaunchedEffect(Unit) { arrangeHelpFocus(firstFocus) }
    // -1 when nothing is held or the held key is not in this folder. The effect below is keyed on
    // this index, so it reruns after every step and scrolls with the same three-row margin.
    val heldAt = rows.indexOfFirst { HomeModel.keyOf(it) == held }
    // The held row stays in view and keeps the focus while it steps.
    LaunchedEffect(heldAt) { if (heldAt >= 0) { listState.scrollToItem((heldAt - 3).coerceAtLeast(0)); arrangeHelpFocus(firstFocus) } }
    // Attached with onPreviewKeyEvent, so the handler sees keys before any row does; it is rebuilt
    // from whether a row is held.
    val onLeftKey = ChannelListKeyHandler(held != null, onLeft)
    LazyColumn(modifier.fillMaxWidth().onPreviewKeyEvent(onLeftKey), state = listState) {
        // Items are addressed by position with no keys, and the index i is what onStep reports.
        items(rows.size) { i ->
            val r = rows[i]
            val key = HomeModel.keyOf(r)
            // Only one row carries firstFocus: the held row while one is held, otherwise the row
            // matched by focusKey. A held row moving thus takes the requester with it.
            val focused = if (heldAt >= 0) i == heldAt else i == at
            ChannelItem(
                r, key in favourites, health[key] ?: 0,
                when { key == held -> "↕ "; key in marks -> "✓ "; else -> "" },
                (if (focused) Modifier.focusRequester(firstFocus) else Modifier).arrangeKeys(
                    enabled = arranging,
                    isHeld = key == held,
                    hasMarks = marks.isNotEmpty(),
                    // OK drops a held row, otherwise toggles this row's mark.
                    onShort = { if (held != null) onHold(null) else onMark(key) },
                    onLong = { onHold(if (key == held) null else key) },
                    onTop = onTop,
                    onStep = { d -> onStep(i, d) },
                ),
                onLong = { if (!arranging) onToggleFav(r) },
            ) { onOpen(r) }
        }
    }
}

/**
 * Draws one channel row. Focus is tracked through the same interaction source the clickable uses,
 * so the background tint follows focus. With indication null, the tint is the only focus cue.
 */
@Composable
internal fun ChannelItem(
    r: RowView,
    favourite: Boolean,
    level: Int,
    mark: String,
    modifier: Modifier = Modifier,
    onLong: () -> Unit,
    onClick: () -> Unit,
) {
    // Remembered per item, so each row keeps its own long-press tracking across recompositions.
    val holder = remember { LongOk() }
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // A 20% accent tint when focused, otherwise nothing.
    val bg = if (focused) Accent.copy(alpha = 0.20f) else Color.Transparent
    Column(
        modifier
            .fillMaxWidth()
            .background(bg)
            .longOk(true, holder, onLong)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 48dp number column; the schedule line and progress bar are indented by the same
            // 48dp so they line up under the name.
            Text(
                r.number.toString(),
                color = Text2,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.width(48.dp),
            )
            // Prefix order is mark, then star, then name; the name truncates before the badges to
            // its right.
            Text(
                mark + (if (favourite) "⭐ " else "") + r.name,
                color = Text1,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // A badge for a channel that has stalled (⚠) or failed (⛔) lately.
            if (level > 0) {
                // Any level at or above FAILING gets the stop badge in Bad; any lower positive
                // level gets the warning. A channel missing from health arrives as 0 and shows
                // nothing.
                Text(if (level >= ChannelHealth.FAILING) "⛔ " else "⚠ ", color = if (level >= ChannelHealth.FAILING) Bad else Warn,
                    style = MaterialTheme.typography.labelMedium)
            }
            // A single source shows no count; two or more show how many.
            if (r.variants > 1) {
                Text("${r.variants} afbrigði", color = Text2, style = MaterialTheme.typography.labelSmall)
            }
        }
        Row(Modifier.padding(start = 48.dp, top = 1.dp), verticalAlignment = Alignment.CenterVertically) {
            // Without a current programme the line shows a placeholder, and the progress bar below
            // is skipped.
            val nowText = r.now?.let { "Nú ${hhmm(it.start)}–${hhmm(it.stop)} · ${it.title}" } ?: "Engin dagskrá"
            Text(
                nowText,
                color = Text2,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // When present, the next programme takes an equal weighted share, so the two lines
            // split the width.
            r.next?.let {
                Spacer(Modifier.width(16.dp))
                Text(
                    "Næst ${hhmm(it.start)} · ${it.title}",
                    color = Text2.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // How far the current programme has got.
        r.now?.let {
            // The track spans half the row; the fill is the fraction HomeModel.progress returns
            // for now and the row's offsetMs.
            Box(Modifier.padding(start = 48.dp, top = 3.dp).fillMaxWidth(0.5f).height(2.dp).background(Text2.copy(alpha = 0.25f))) {
                // The clock is read during composition, so the bar advances only when the item
                // recomposes.
                Box(Modifier.fillMaxWidth(HomeModel.progress(it, System.currentTimeMillis(), r.offsetMs)).height(2.dp).background(Accent))
            }
        }
    }
}

/**
 * Fills the pane and centres one line of secondary text.
 */
@Composable
private fun CenterText(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Text2, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Shows the failure text with a retry that calls the same refresh as the header, and a link editor
 * using the same callback.
 */
@Composable
private fun ErrorBox(error: String, onRefresh: () -> Unit, onEdit: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Náði ekki í listann", color = Bad, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(error, color = Text2, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TvButton("Reyna aftur", primary = true, onClick = onRefresh)
            TvButton("Breyta hlekk", onClick = onEdit)
        }
    }
}
