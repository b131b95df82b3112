/*
 * Draws the on-demand catalogues. VodScreen lists movies or series with a category rail, buttons,
 * a search field and the titles; SeriesScreen lists the seasons and episodes of one series.
 * VodScreen keeps only the search text as its own state: the category, sort, favourites and hidden
 * categories come from the caller, and each change goes back through a callback. The visible
 * titles are rebuilt from VodFilter.search, vodSorted and a favourites-first pass whenever one of
 * their inputs changes. VodRow is the focusable line that both screens use, and longOk handles its
 * long press on OK.
 */
package app.bradabex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import app.bradabex.data.ChannelRows
import app.bradabex.data.VodFilter
import app.bradabex.data.VodItem
import app.bradabex.data.VodKind
import app.bradabex.tr
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Bad
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2
import app.bradabex.ui.theme.Warn

/** The sort modes of the catalogue, stored as SettingsStore.vodSort; "" keeps the provider's order. */
private val VOD_SORTS = listOf("", "name", "year", "rating", "added")

/**
 * Any mode not listed, "" among them, is labelled as the provider's order, the same fallback
 * vodSorted uses.
 */
private fun vodSortLabel(mode: String) = when (mode) {
    "name" -> tr("A–Z", "A–Ö")
    "year" -> tr("Newest first", "Nýjast fyrst")
    "rating" -> tr("Best rated", "Hæsta einkunn")
    "added" -> tr("Recently added", "Nýlega bætt við")
    else -> tr("Provider order", "Röð þjónustu")
}

/**
 * In the descending sorts a year or rating that cannot be read counts as 0, so those titles go
 * last. The sorts are stable, so ties keep the provider's order. Years "2019", "" and "2005" come
 * out as 2019, 2005, "".
 */
private fun vodSorted(items: List<VodItem>, mode: String): List<VodItem> = when (mode) {
    "name" -> items.sortedWith { a, b -> ChannelRows.compare(a.name, b.name) }
    "year" -> items.sortedByDescending { it.year.toIntOrNull() ?: 0 }
    "rating" -> items.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
    "added" -> items.sortedByDescending { it.added }
    else -> items
}

/**
 * Movies or series: the categories in the rail (less the hidden ones), the chosen category's
 * titles with a search and a sort, favourites first with a star. OK plays a title (an Xtream
 * series opens its seasons); holding OK adds it to or takes it from the favourites.
 */
@Composable
fun VodScreen(
    state: VodState,
    onKind: (VodKind) -> Unit,
    onRefresh: () -> Unit,
    onPlay: (VodItem) -> Unit,
    onBack: () -> Unit,
    onLeft: () -> Boolean,
    category: String?,
    onCategory: (String?) -> Unit,
    focusId: String?,
    favourites: List<String>,
    onToggleFav: (VodItem) -> Unit,
    sort: String,
    onSort: (String) -> Unit,
    hidden: Set<String>,
    onHide: () -> Unit,
) {
    // Takes Back while this screen is shown, so the key goes to onBack.
    BackHandler(onBack = onBack)
    val list = state.list
    val categories = list?.categories.orEmpty()
    // Hidden categories are matched by name, not by id.
    val shownCats = categories.filter { it.name !in hidden }
    // A category that is gone or hidden falls back to all titles.
    val current = shownCats.firstOrNull { it.id == category }
    // rememberSaveable keeps the search text when the activity is recreated, unlike the remember
    // below.
    var query by rememberSaveable { mutableStateOf("") }
    // The keys name every input of the list, so it is rebuilt only when one of them changes.
    val items = remember(list, current, query, sort, favourites, hidden) {
        // Titles of hidden categories are dropped even when no category is chosen, so "all titles"
        // means all titles that are not hidden.
        val hiddenIds = categories.filter { it.name in hidden }.map { it.id }.toSet()
        val found = VodFilter.search(list?.items.orEmpty(), query, current?.id).filter { it.categoryId !in hiddenIds }
        val fav = favourites.toSet()
        // The last sort is stable and looks only at favourite or not, so the chosen order holds
        // inside each half. With sort "name", starred A and C come before unstarred B.
        vodSorted(found, sort).sortedByDescending { it.id in fav }
    }
    val movies = state.kind == VodKind.MOVIES

    Row(Modifier.fillMaxSize()) {
        // The rail works with names, so the chosen name is mapped back to its category id. A name
        // that is not found gives null, which means all titles.
        TvRail(
            title = tr("CATEGORIES", "FLOKKAR"),
            groups = shownCats.map { it.name to it.count },
            current = current?.name,
            onSelect = { name -> onCategory(shownCats.firstOrNull { it.name == name }?.id) },
            onLeft = onLeft,
        )
        Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 28.dp, vertical = 14.dp)) {
            Text(
                if (movies) tr("🎬 Movies", "🎬 Myndir") else tr("📺 Series", "📺 Þættir"),
                color = Text1, style = MaterialTheme.typography.titleLarge,
            )
            if (list != null) {
                // A fetchedAt of 0 means the fetch time is unknown, and then no time is shown.
                val fetched = if (list.fetchedAt > 0) " · " + tr("fetched ${hhmm(list.fetchedAt)}", "sótt ${hhmm(list.fetchedAt)}") else ""
                Text(
                    tr("${list.items.size} titles", "${list.items.size} titlar") + fetched +
                        if (list.offline) tr(" · stored copy", " · geymt afrit") else "",
                    color = Text2, style = MaterialTheme.typography.labelMedium,
                )
            }
            Spacer(Modifier.height(10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TvButton(tr("Movies", "Myndir"), primary = movies) { onKind(VodKind.MOVIES) }
                TvButton(tr("Series", "Þættir"), primary = !movies) { onKind(VodKind.SERIES) }
                TvButton(tr("Sort: ", "Röðun: ") + vodSortLabel(sort)) {
                    // Steps to the next mode and wraps around. An unknown mode counts as index 0
                    // (""), so the next one is "name". From "added" (index 4) it goes back to "".
                    onSort(VOD_SORTS[(VOD_SORTS.indexOf(sort).coerceAtLeast(0) + 1) % VOD_SORTS.size])
                }
                TvButton(tr("Refresh", "Endurnýja"), onClick = onRefresh)
                TvButton(tr("Hide categories", "Fela flokka"), onClick = onHide)
            }
            Spacer(Modifier.height(10.dp))
            TvField(
                value = query,
                onValueChange = { query = it },
                placeholder = tr("Search titles", "Leita að titli"),
                modifier = Modifier.widthIn(max = 600.dp),
            )
            state.error?.let {
                // The error is red when there is no title to show and amber when a list is shown
                // beside it.
                Text(it, color = if (list?.items.isNullOrEmpty()) Bad else Warn, style = MaterialTheme.typography.labelMedium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
            }
            when {
                // Only one branch draws. Loading comes before everything else, and a null list
                // that is not loading shows nothing below the error line.
                state.loading -> VodNote(tr("Loading the catalogue…", "Sæki lista…"))
                list == null -> Unit
                list.items.isEmpty() -> VodNote(tr("Nothing here", "Ekkert hér"))
                items.isEmpty() -> VodNote(tr("No titles match", "Enginn titill passar"))
                else -> {
                    val focus = remember { FocusRequester() }
                    // at is -1 when the title opened last is gone or filtered out; the list then
                    // opens at the top and focus is not moved. Otherwise the list starts three
                    // rows above that title, so it does not sit at the top edge: at = 10 opens at
                    // row 7.
                    val at = items.indexOfFirst { it.id == focusId }
                    val listState = rememberLazyListState((at - 3).coerceAtLeast(0))
                    // The title opened last takes focus again on return.
                    LaunchedEffect(Unit) { if (at >= 0) arrangeHelpFocus(focus) }
                    LazyColumn(Modifier.fillMaxWidth().padding(top = 8.dp), state = listState) {
                        // Keying by id keeps each row's state, and the focus requester, on the
                        // right title when the list is reordered.
                        items(items, key = { it.id }) { item ->
                            val year = item.year.takeUnless { it.isBlank() }
                            val rating = item.rating.takeUnless { it.isBlank() }?.let { "★ $it" }
                            // Only the row for focusId carries the requester, so arrangeHelpFocus
                            // has a single target.
                            VodRow(
                                (if (item.id in favourites) "⭐ " else "") + item.name,
                                listOfNotNull(year, rating).joinToString(" · "),
                                if (item.id == focusId) Modifier.focusRequester(focus) else Modifier,
                                onLong = { onToggleFav(item) },
                            ) { onPlay(item) }
                        }
                    }
                }
            }
        }
    }
}

/** A series' seasons and episodes; OK plays an episode. */
@Composable
fun SeriesScreen(
    showName: String,
    state: SeriesState,
    onPlay: (title: String, url: String) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val backFocus = remember { FocusRequester() }
    // Focus starts on Back, which exists before the episodes have loaded.
    LaunchedEffect(Unit) { arrangeHelpFocus(backFocus) }
    val info = state.info
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 30.dp)) {
        item {
            Text(showName, color = Text1, style = MaterialTheme.typography.headlineMedium)
            // The isNullOrBlank check lets the compiler treat info and plot as non-null inside the
            // branch.
            if (!info?.plot.isNullOrBlank()) Text(info.plot, color = Text2, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            TvButton(tr("Back", "Til baka"), Modifier.focusRequester(backFocus), onClick = onBack)
        }
        when {
            // At most one note shows: loading first, then the error, then an empty list of
            // seasons.
            state.loading -> item { VodNote(tr("Loading episodes…", "Sæki þætti…")) }
            state.error != null -> item { Text(state.error, color = Bad, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 16.dp)) }
            info != null && info.seasons.isEmpty() -> item { VodNote(tr("No episodes", "Engir þættir")) }
        }
        // Seasons are listed even while an error shows, as long as info has some.
        for (season in info?.seasons.orEmpty()) {
            item {
                Text(tr("Season ${season.season}", "Þáttaröð ${season.season}"), color = Accent,
                    style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 18.dp, bottom = 4.dp))
            }
            // The key joins season and episode id, so the same episode id in two seasons stays
            // distinct. An episode with no url does nothing on OK.
            items(season.episodes, key = { "${season.season}/${it.id}" }) { ep ->
                VodRow("${ep.num}. ${ep.title}", ep.duration) { if (ep.url.isNotEmpty()) onPlay("$showName · ${ep.title}", ep.url) }
            }
        }
    }
}

@Composable
private fun VodNote(text: String) {
    Text(text, color = Text2, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 24.dp))
}

/** A focusable line: a title and a detail; [onLong] fires when OK is held. */
@Composable
private fun VodRow(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    onLong: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The same interaction source is passed to clickable, so its focus state drives the highlight.
    // indication is null, so the background is the only mark of focus.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Remembered so that the fired flag for a held OK key survives recomposition. longOk is
    // switched on only when onLong is given.
    val holder = remember { LongOk() }
    Row(
        modifier
            .fillMaxWidth()
            .background(if (focused) Accent.copy(alpha = 0.20f) else Color.Transparent)
            .longOk(onLong != null, holder) { onLong?.invoke() }
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Text1, style = MaterialTheme.typography.bodyLarge, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (detail.isNotEmpty()) Text(detail, color = Text2, style = MaterialTheme.typography.labelMedium)
    }
}
