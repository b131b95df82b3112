package app.bradabex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import app.bradabex.data.Playlist
import app.bradabex.tr
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Bad
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2

@Composable
fun AddPlaylistScreen(
    initial: Playlist?,
    onPair: (() -> Unit)? = null,
    onSave: (name: String, url: String, epgUrl: String) -> Unit,
    onCancel: (() -> Unit)? = null
) {
    // Keyed on initial, so passing a different Playlist, or switching to null, throws away unsaved
    // edits and reseeds the field; a null initial gives empty text.
    var name by remember(initial) { mutableStateOf(initial?.name ?: "") }
    var url by remember(initial) { mutableStateOf(initial?.url ?: "") }
    var epg by remember(initial) { mutableStateOf(initial?.epgUrl ?: "") }
    // Not keyed on initial, so a message from a failed save stays when initial changes and clears
    // only on the next valid save.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 64.dp, vertical = 40.dp)
    ) {
        Text("🐴 Bradabex", style = MaterialTheme.typography.headlineLarge, color = Text1)
        Spacer(Modifier.height(10.dp))
        Text(
            tr(
                "Paste the M3U link from your provider. It starts with http:// or https://",
                "Límdu M3U-hlekkinn frá veitandanum þínum. Hann byrjar á http:// eða https://"
            ),
            style = MaterialTheme.typography.bodyMedium, color = Text2
        )

        if (onPair != null) {
            Spacer(Modifier.height(22.dp))
            TvButton(
                tr("📱 Connect from a browser", "📱 Tengja úr vafra"),
                primary = initial == null,
                onClick = onPair
            )
            Spacer(Modifier.height(8.dp))
            Text(
                tr(
                    "The TV shows a short code. Enter it at pairing.example/tengja and paste the link or Xtream details there — much easier than typing with the remote.",
                    "Sjónvarpið sýnir stuttan kóða. Sláðu hann inn á pairing.example/tengja og límdu slóðina eða Xtream-upplýsingarnar þar — miklu auðveldara en að skrifa með fjarstýringunni."
                ),
                style = MaterialTheme.typography.bodySmall, color = Accent
            )
        }

        Spacer(Modifier.height(26.dp))
        Text(
            tr("Or enter the link here:", "Eða setja slóðina inn hér:"),
            style = MaterialTheme.typography.labelLarge, color = Text2
        )
        Spacer(Modifier.height(10.dp))
        TvField(
            value = name,
            onValueChange = { name = it },
            placeholder = tr("Name (optional)", "Nafn (valfrítt)"),
            modifier = Modifier.widthIn(max = 900.dp)
        )
        Spacer(Modifier.height(14.dp))
        TvField(
            value = url,
            onValueChange = { url = it },
            placeholder = tr("M3U link", "M3U-hlekkur"),
            keyboardType = KeyboardType.Uri,
            modifier = Modifier.widthIn(max = 900.dp)
        )
        Spacer(Modifier.height(14.dp))
        TvField(
            value = epg,
            onValueChange = { epg = it },
            placeholder = tr(
                "EPG / XMLTV (optional — usually included with the list)",
                "Dagskrá / XMLTV (valfrítt — oftast fylgir hún listanum)"
            ),
            keyboardType = KeyboardType.Uri,
            modifier = Modifier.widthIn(max = 900.dp)
        )

        // The spacer and message are composed only while error is non-null, so the layout below
        // shifts down when a check fails.
        error?.let {
            Spacer(Modifier.height(16.dp))
            Text(it, style = MaterialTheme.typography.bodySmall, color = Bad)
        }

        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            TvButton(tr("Save and load", "Vista og sækja"), primary = true) {
                val u = url.trim()
                if (u.startsWith("http://") || u.startsWith("https://")) {
                    // Cleared before onSave so no stale message remains if this screen stays shown
                    // after saving.
                    error = null
                    onSave(name.trim(), u, epg.trim())
                } else {
                    error = tr(
                        "The link must start with http:// or https://",
                        "Slóðin þarf að byrja á http:// eða https://"
                    )
                }
            }
            // Rendered only when a cancel callback is given, so the row then holds the Save button
            // alone.
            if (onCancel != null) TvButton(tr("Back", "Til baka"), onClick = onCancel)
        }

        Spacer(Modifier.height(22.dp))
        Text(
            tr(
                "The first load can take up to a minute if the list is large. The list is then stored on the device.",
                "Fyrsta sókn getur tekið allt að mínútu ef listinn er stór. Listinn er síðan geymdur í símanum."
            ),
            style = MaterialTheme.typography.labelMedium, color = Text2
        )
    }
}
