/*
 * Renders the watch-together panel from the state that SyncManager publishes. SyncPanel collects
 * that state and keeps the local edit state for the name field, the room-code field and the hint.
 * It then shows Join before a room is joined and Room afterwards, passing down lambdas that write
 * back into that local state or call SyncManager. Room lists one PeerRow per other member. PeerRow
 * picks a single status text and colour per peer and can switch us to that peer's channel through
 * onFollow.
 */
package app.bradabex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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

import app.bradabex.sync.SyncManager
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Ok
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2
import app.bradabex.ui.theme.Warn

/**
 * Horfa saman — a full-screen panel over a dark scrim; Back closes it.
 *
 * Observes [SyncManager.ui] so the room and the peer list (who's on what, and how far
 * off they are) update live. Before joining you set a name and a room code, or create
 * a new room.
 */
@Composable
fun SyncPanel(
    sync: SyncManager,
    onFollow: (key: String, displayName: String) -> Unit,
    onClose: () -> Unit,
) {
    // collectAsState here implies that sync.ui is a StateFlow. Each new value it emits recomposes
    // the panel, including the switch between Join and Room.
    val ui by sync.ui.collectAsState()
    // Local edit state for the name and the room code; the name is reset whenever
    // the saved nickname changes.
    var nick by remember(ui.nickname) { mutableStateOf(ui.nickname) }
    // Keyed on nothing, so the saved room is read once while the panel stays in composition. After
    // that, only onCode and onLeave change the code.
    var code by remember { mutableStateOf(sync.savedRoom()) }
    // The fields show as plain text and only become a real text box while being edited.
    var editNick by remember { mutableStateOf(false) }
    var editCode by remember { mutableStateOf(false) }
    // Set only by the empty-code branch of onJoin. When it is null, Join shows no hint line.
    var hint by remember { mutableStateOf<String?>(null) }

    // The first button takes focus when the panel opens.
    val first = remember { FocusRequester() }
    // The two field requesters are handed down to the TvField instances so that the edit-mode
    // effects below can focus them.
    val nickFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    // Runs once per panel opening. The focus target is the "Breyta nafni" button, which Join and
    // Room both show while the name is not being edited.
    LaunchedEffect(Unit) { first.requestFocus() }
    // Keyed on the flag, so this runs each time editing starts or stops. It acts only when editing
    // starts, because the field exists only while the flag is true.
    LaunchedEffect(editNick) { if (editNick) nickFocus.requestFocus() }
    LaunchedEffect(editCode) { if (editCode) codeFocus.requestFocus() }
    // Back closes the panel.
    BackHandler { onClose() }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()                           // lift this panel above the IME while a field is edited
            .background(Color.Black.copy(alpha = 0.94f))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 56.dp, vertical = 36.dp),
    ) {
        // The connection label appears only after joining. While ui.connected is false it shows
        // the orange pending state.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🤝 Horfa saman", color = Text1, style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.width(18.dp))
            if (ui.joined) {
                Text(
                    if (ui.connected) "🟢 Tengt" else "🟠 Tengist…",
                    color = if (ui.connected) Ok else Warn,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Allir í sama herbergi fara á sömu rás og appið heldur þeim í takt " +
                "(sá sem er á undan seinkar aðeins). Ekkert er sent nema nafn, rás og tími.",
            color = Text2, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))

        // A single flag chooses the screen. Leaving a room sets joined back to false, and that
        // alone brings Join back.
        if (!ui.joined) {
            Join(
                nick = nick, code = code,
                editNick = editNick, editCode = editCode,
                nickFocus = nickFocus, codeFocus = codeFocus, first = first,
                hint = hint,
                onEditNick = { editNick = it }, onEditCode = { editCode = it },
                onNick = { nick = it; sync.setNickname(it) },
                onCode = { code = it.uppercase().filter(Char::isLetterOrDigit) },
                onCreate = { sync.create() },
                onJoin = {
                    val c = code.trim()
                    if (c.isEmpty()) { editCode = true; hint = "Sláðu fyrst inn kóðann frá hinum." }
                    else sync.join(c)
                },
            )
        } else {
            Room(
                sync = sync, peers = ui.peers, nick = nick, editNick = editNick, nickFocus = nickFocus, first = first,
                myChannel = ui.channelName,
                onNick = { nick = it; sync.setNickname(it) }, onEditNick = { editNick = it },
                onFollow = onFollow, onLeave = { sync.leave(); code = ""; editCode = false },
            )
        }

        Spacer(Modifier.height(24.dp))
        // Holds only the close button, which calls the same onClose as Back.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            TvButton("Til baka", onClick = onClose)
        }
    }
}

@Composable
private fun Room(
    sync: SyncManager,
    peers: List<app.bradabex.sync.PeerView>,
    nick: String, editNick: Boolean, nickFocus: FocusRequester, first: FocusRequester,
    myChannel: String,
    onNick: (String) -> Unit, onEditNick: (Boolean) -> Unit,
    onFollow: (String, String) -> Unit, onLeave: () -> Unit,
) {
    // Collects sync.ui again for the room code, the auto flag and lastAction. The peers and the
    // channel name still arrive as parameters from the parent's snapshot.
    val ui by sync.ui.collectAsState()
    Text("Herbergi ${ui.room}", color = Accent, style = MaterialTheme.typography.displaySmall)
    Text(
        "Segðu hinum kóðann „${ui.room}“ — þið farið þá á sömu rás og haldist í takt.",
        color = Text2, style = MaterialTheme.typography.bodyMedium,
    )

    Spacer(Modifier.height(16.dp))
    // The name editor works the same way as in Join. Here, though, the label is passed to the
    // field itself rather than shown as a separate text above it.
    if (editNick) {
        TvField("Nafnið þitt (sést hjá hinum)", nick, onNick, Modifier.fillMaxWidth(0.5f),
            placeholder = "t.d. Júlli", focusRequester = nickFocus) { onEditNick(false) }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Nafnið þitt: ${nick.ifEmpty { "Gestur" }}",
                color = Text1, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(14.dp))
            // Attaching first here lets the opening focus request land in Room as well as in Join.
            // While editNick is true this button is not composed, so first has no target.
            TvButton("Breyta nafni", modifier = Modifier.focusRequester(first), onClick = { onEditNick(true) })
        }
    }

    Spacer(Modifier.height(18.dp))
    // Peer count, with the auto-sync toggle beside it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The count includes ourselves, so two peers display as 3.
        Text("${peers.size + 1} í herberginu", color = Text1, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(14.dp))
        // The click sends the negation of the auto value read at composition, so each press flips
        // the setting.
        TvButton(
            if (ui.auto) "Sjálfvirk samstilling: Á" else "Sjálfvirk samstilling: Af",
            onClick = { sync.setAuto(!ui.auto) },
        )
    }
    Spacer(Modifier.height(8.dp))
    if (peers.isEmpty()) {
        Text("Bíð eftir fleirum… (þeir þurfa sama kóða)",
            color = Text2, style = MaterialTheme.typography.labelMedium)
    }
    // Peers appear in list order, one row each, after the waiting text when the list is empty.
    for (p in peers) PeerRow(p, myChannel, onFollow)

    Spacer(Modifier.height(10.dp))
    // An empty lastAction hides the line completely, so it takes no height.
    if (ui.lastAction.isNotEmpty()) {
        Text(ui.lastAction, color = Text2, style = MaterialTheme.typography.labelMedium)
    }

    Spacer(Modifier.height(18.dp))
    Text("Seinka mér handvirkt", color = Text2, style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The delay is passed in seconds as a Double.
        TvButton("0,5 sek") { sync.delay(0.5) }
        TvButton("1 sek") { sync.delay(1.0) }
        TvButton("3 sek") { sync.delay(3.0) }
    }

    Spacer(Modifier.height(16.dp))
    TvButton("Hætta í herbergi", onClick = onLeave)
}

/** One row per other person in the room: who they are, what they're watching, and
 *  how far off us. */
@Composable
private fun PeerRow(
    p: app.bradabex.sync.PeerView,
    myChannel: String,
    onFollow: (String, String) -> Unit,
) {
    // Branches are tested in order and the first match wins. Channel emptiness on either side is
    // checked before the channel comparison, and a null diff is checked before the play state. A
    // paused peer with a known diff therefore shows the pause text. Only a playing peer on the
    // same channel with a known diff and no kind or time mismatch reaches diffText.
    val status = when {
        p.channel.isEmpty() -> "ekkert í gangi"
        myChannel.isEmpty() -> "þú ert ekki á rás"
        !p.sameChannel -> "á annarri rás"
        // Same channel, but not the same kind of playback.
        p.otherKind -> "önnur tegund spilunar"
        // Same channel, but the playback times don't match.
        p.mismatch -> "tíminn passar ekki"
        p.diff == null -> "bíður"
        !p.playing -> "á páusu"
        else -> app.bradabex.sync.SyncRoom.diffText(p.diff)
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed width with ellipsis keeps the channel and status columns aligned across rows.
        // Peers on another channel are greyed.
        Text(
            p.name,
            color = if (p.sameChannel) Text1 else Text2,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.width(220.dp),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(
            p.channel.ifEmpty { "—" },
            color = Text2,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(280.dp),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Ok requires the same channel, a known diff and inSync. The same channel with a known
        // diff but not inSync gives Warn. Every other case is Text2, including rows whose text
        // reports a kind or time mismatch if those conditions hold.
        Text(
            status,
            color = if (p.sameChannel && p.diff != null && p.inSync) Ok
                    else if (p.sameChannel && p.diff != null) Warn else Text2,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Offered for someone on another channel: switches us to theirs.
        if (!p.sameChannel && p.channel.isNotEmpty()) {
            Spacer(Modifier.width(14.dp))
            // The key is derived from the peer's channel name. That name is also passed as the
            // display name, matching onFollow's (key, displayName) order.
            TvButton(
                "Skipta yfir",
                onClick = { onFollow(app.bradabex.sync.SyncRoom.channelKey(p.channel), p.channel) },
            )
        }
    }
}

@Composable
private fun Join(
    nick: String, code: String,
    editNick: Boolean, editCode: Boolean,
    nickFocus: FocusRequester, codeFocus: FocusRequester, first: FocusRequester,
    hint: String?,
    onEditNick: (Boolean) -> Unit, onEditCode: (Boolean) -> Unit,
    onNick: (String) -> Unit, onCode: (String) -> Unit,
    onCreate: () -> Unit, onJoin: () -> Unit,
) {
    Text("Nafnið þitt (sést hjá hinum)", color = Text2, style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(6.dp))
    if (editNick) {
        // The label argument is empty because the text above already labels the field. The
        // trailing lambda returns to the plain-text display.
        TvField("", nick, onNick, Modifier.fillMaxWidth(0.5f),
            placeholder = "t.d. Júlli", focusRequester = nickFocus) { onEditNick(false) }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(nick.ifEmpty { "Gestur" }, color = Text1, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.width(14.dp))
            // This is the target of the panel's opening focus request whenever the name is not
            // being edited.
            TvButton("Breyta nafni", modifier = Modifier.focusRequester(first),
                onClick = { onEditNick(true) })
        }
    }

    Spacer(Modifier.height(18.dp))
    Text("Kóði herbergis", color = Text2, style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(6.dp))
    if (editCode) {
        TvField("", code, onCode, Modifier.fillMaxWidth(0.35f),
            placeholder = "t.d. KVOLD", focusRequester = codeFocus) { onEditCode(false) }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty code shows a dash in the muted colour. A non-empty code is shown in Accent.
            Text(code.ifEmpty { "—" },
                color = if (code.isEmpty()) Text2 else Accent,
                style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(14.dp))
            TvButton("Slá inn kóða", onClick = { onEditCode(true) })
        }
    }

    Spacer(Modifier.height(22.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Creating a room ignores the code field. Only joining reads it, through onJoin's empty
        // check.
        TvButton("Búa til herbergi", onClick = onCreate, primary = true)
        TvButton("Taka þátt", onClick = onJoin)
    }
    if (hint != null) {
        Spacer(Modifier.height(12.dp))
        Text(hint, color = Warn, style = MaterialTheme.typography.labelMedium)
    }

    Spacer(Modifier.height(6.dp))
    // This footer is always shown, whatever the state of the fields or the hint.
    Text("Nafnið er vistað í stillingum; kóðinn er geymdur svo auðvelt sé að taka þátt aftur.",
        color = Text2, style = MaterialTheme.typography.labelMedium)
}
