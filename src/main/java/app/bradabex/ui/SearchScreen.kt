/*
 * Shows a search field over the home rows and lists the rows whose names match every typed word.
 * The query is folded and split into words on each recomposition. The filtered list is remembered
 * per rows list and query, so typing recomputes it but a change only to favourites or health does
 * not. Each match is drawn as a ChannelItem. The key from HomeModel.keyOf decides its favourite
 * star and looks up its health level.
 */
package app.bradabex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.bradabex.data.HomeModel
import app.bradabex.data.HomeModel.RowView
import app.bradabex.data.VodFilter
import app.bradabex.tr
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2

/**
 * Channel search: the rows whose names hold every word of the [query], folded as the VOD search
 * folds them ("thor" finds "Þór"). OK opens a row; holding OK toggles it as a favourite.
 */
@Composable
fun SearchScreen(
    state: HomeState,
    query: String,
    onQuery: (String) -> Unit,
    onOpen: (RowView) -> Unit,
    favourites: Set<String>,
    health: Map<String, Int>,
    onToggleFav: (RowView) -> Unit,
) {
    // Empty pieces are dropped, so doubled spaces add no empty words.
    val words = VodFilter.fold(query).split(' ').filter { it.isNotEmpty() }
    val found = remember(state.rows, query) { state.rows.filter { VodFilter.matches(it.name, words) } }
    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 14.dp)) {
        Text(tr("🔍 Search", "🔍 Leit"), color = Text1, style = MaterialTheme.typography.titleLarge)
        TvField(
            value = query,
            onValueChange = onQuery,
            placeholder = tr("Channel name", "Heiti rásar"),
            modifier = Modifier.widthIn(max = 600.dp).padding(vertical = 10.dp),
        )
        when {
            // With no words a hint is shown instead of every row. The no-match note quotes the
            // query as it was typed.
            words.isEmpty() -> Text(tr("Type a channel's name, or part of it", "Sláðu inn heiti rásar, eða hluta þess"),
                color = Text2, style = MaterialTheme.typography.bodyLarge)
            found.isEmpty() -> Text(tr("No channel matches “$query”", "Engin rás passar við „$query“"),
                color = Text2, style = MaterialTheme.typography.bodyLarge)
            else -> LazyColumn(Modifier.fillMaxWidth()) {
                items(found.size) { i ->
                    val r = found[i]
                    val key = HomeModel.keyOf(r)
                    // health is keyed the same way as favourites, and a row with no entry shows
                    // level 0. A long press toggles the favourite, while OK opens the row.
                    ChannelItem(r, key in favourites, health[key] ?: 0, "", onLong = { onToggleFav(r) }) { onOpen(r) }
                }
            }
        }
    }
}
