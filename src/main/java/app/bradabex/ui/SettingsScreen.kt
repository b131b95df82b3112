/*
 * Shows a TV settings screen that edits a local SettingsDraft copy and hands it back only through
 * onSave(draft); the system back button and „Til baka“ call onCancel, and the copy is dropped.
 * Buffer, EPG offset and refresh interval change through SettingsRules step and label functions,
 * so their ranges are set there. The playlist, hidden folders, update and language rows call their
 * callbacks at once and never touch the draft. Small private helpers lay out sections and rows,
 * and Toggle and Choice mark their active state with the primary button style.
 */
package app.bradabex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.bradabex.Lang
import app.bradabex.data.SettingsDraft
import app.bradabex.data.SettingsRules
import app.bradabex.tr
import app.bradabex.update.UpdateUi
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Bad
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2

/**
 * Stillingar. Breytingar eru geymdar í drögum og aðeins sendar áfram þegar
 * ýtt er á „Vista“; „Til baka“ og bakhnappur hætta við.
 */
@Composable
fun SettingsScreen(
    initial: SettingsDraft,
    onPair: () -> Unit,
    onEditPlaylist: () -> Unit,
    onReload: () -> Unit,
    onHiddenGroups: () -> Unit,
    update: UpdateUi,
    onCheckUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onSave: (SettingsDraft) -> Unit,
    onCancel: () -> Unit,
    onLanguage: (String) -> Unit,
) {
    // Remembered with no key, so a new `initial` passed while the screen stays composed does not
    // reset the draft. Each edit replaces it with a copy(), which triggers recomposition.
    var draft by remember { mutableStateOf(initial) }
    val firstFocus = remember { FocusRequester() }
    // Runs once, after the first composition has attached firstFocus to „− 5 sek“, so D-pad focus
    // starts on the first control.
    LaunchedEffect(Unit) { firstFocus.requestFocus() }

    // UA er breytt innlínu: „Breyta“ opnar skrifreit sem spannar heila línuna.
    var editingUa by remember { mutableStateOf(false) }
    // Becomes true the first time edit mode opens and never goes back. Without it, this effect's
    // first run (editingUa false) would pull focus to „Breyta“ and override the initial focus on
    // the buffer row.
    var editedUa by remember { mutableStateOf(false) }
    val uaFocus = remember { FocusRequester() }
    val breytaFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on editingUa, so it reruns on each switch. The TvField with uaFocus, or the „Breyta“
    // button with breytaFocus, is composed in the same pass that flips the flag, so the target
    // exists when the effect runs.
    LaunchedEffect(editingUa) {
        // Fókus fer á reitinn þegar skrifhamur opnast og aftur á „Breyta“
        // þegar honum er lokað.
        if (editingUa) {
            uaFocus.requestFocus()
        } else if (editedUa) {
            breytaFocus.requestFocus()
        }
    }

    // Bakhnappur virkar eins og „Til baka“.
    BackHandler { onCancel() }

    // imePadding shrinks the content by the on-screen keyboard's height, so the scrolling column
    // can still bring the user-agent field above the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 44.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("⚙️ Stillingar", color = Text1, style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(6.dp))
        Text(
            "Breytingar gilda þegar ýtt er á „Vista“. Spilarinn tekur buffer og " +
                "user-agent í notkun næst þegar rás er opnuð.",
            color = Text2, style = MaterialTheme.typography.bodyMedium,
        )

        // ---- Streymi ----------------------------------------------------
        Section("📶 Streymi")
        SettingRow(
            "Buffer",
            "Stærri buffer = stöðugra streymi, en tekur lengri tíma að byrja.",
        ) {
            TvButton("− 5 sek", Modifier.focusRequester(firstFocus)) {
                // The step is signed, and the result is stored exactly as stepBuffer returns it,
                // so any bounds on bufferSec are enforced there, not here.
                draft = draft.copy(bufferSec = SettingsRules.stepBuffer(draft.bufferSec, -SettingsRules.BUFFER_STEP))
            }
            Value(SettingsRules.bufferLabel(draft.bufferSec))
            TvButton("+ 5 sek") {
                draft = draft.copy(bufferSec = SettingsRules.stepBuffer(draft.bufferSec, SettingsRules.BUFFER_STEP))
            }
        }
        SettingRow(
            "Sjálfvirk bufferuppfylling",
            "Bein rás er spiluð aðeins hægar (0,95×) þar til bufferinn er kominn " +
                "í mark — svo myndin frjósi síður.",
        ) {
            Toggle(draft.growSlow) { draft = draft.copy(growSlow = it) }
        }
        // Edit mode swaps the whole row for a full-width field. onValueChange writes each
        // keystroke straight into the draft, so „Loka“ or Done only closes the field and hides the
        // keyboard. Cancel still discards the text.
        if (editingUa) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                TvField(
                    label = "User-agent (tómt = VLC)",
                    value = draft.userAgent,
                    onValueChange = { draft = draft.copy(userAgent = it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "t.d. VLC/3.0.20 LibVLC/3.0.20",
                    focusRequester = uaFocus,
                    onDone = {
                        editingUa = false
                        keyboard?.hide()
                    },
                )
                TvButton("Loka") {
                    editingUa = false
                    keyboard?.hide()
                }
            }
        } else {
            SettingRow(
                "User-agent",
                "Sumar áskriftir krefjast ákveðins user-agent.",
            ) {
                // An empty user-agent shows the default label. The 420 dp cap and single-line
                // ellipsis stop a long string from pushing „Breyta“ off the row.
                Text(
                    draft.userAgent.ifEmpty { "Sjálfgefið (VLC)" },
                    modifier = Modifier.widthIn(max = 420.dp),
                    color = Accent,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
                TvButton("Breyta", Modifier.focusRequester(breytaFocus)) {
                    editedUa = true
                    editingUa = true
                }
            }
        }

        // ---- Rásalisti --------------------------------------------------
        Section("📁 Rásalisti")
        SettingRow("Raða rásum A–Ö", "Innan hvers flokks.") {
            Toggle(draft.sortAZ) { draft = draft.copy(sortAZ = it) }
        }
        SettingRow("Sameina HD / FHD / 4K", "Sama rás í einni línu, ekki þremur.") {
            Toggle(draft.mergeVariants) { draft = draft.copy(mergeVariants = it) }
        }

        // ---- Dagskrá ----------------------------------------------------
        Section("📺 Dagskrá og uppfærslur")
        SettingRow("Uppfæra sjálfkrafa", "Hversu oft listinn og dagskráin eru sótt.") {
            // One Choice per entry, selected by equality. If draft.refreshHours is not in
            // REFRESH_CHOICES, none is highlighted until one is pressed.
            SettingsRules.REFRESH_CHOICES.forEach { h ->
                Choice(
                    SettingsRules.refreshLabel(h),
                    selected = draft.refreshHours == h,
                ) { draft = draft.copy(refreshHours = h) }
            }
        }
        SettingRow(
            "Hliðra dagskrá",
            "Ef dagskráin er skekkt um hálfa eða heila klukkustund.",
        ) {
            TvButton("− 30 mín") {
                draft = draft.copy(epgOffsetMin = SettingsRules.stepOffset(draft.epgOffsetMin, -SettingsRules.OFFSET_STEP))
            }
            // A nonzero offset is drawn in the Bad colour. For example, after one „+ 30 mín“
            // press, epgOffsetMin is the stepped value and is coloured, while 0 uses Accent.
            Value(SettingsRules.offsetLabel(draft.epgOffsetMin), bad = draft.epgOffsetMin != 0)
            TvButton("+ 30 mín") {
                draft = draft.copy(epgOffsetMin = SettingsRules.stepOffset(draft.epgOffsetMin, SettingsRules.OFFSET_STEP))
            }
            // The reset button appears only while the offset is nonzero. Pressing it sets 0, and
            // the button disappears on the next recomposition.
            if (draft.epgOffsetMin != 0) {
                TvButton("Núll") { draft = draft.copy(epgOffsetMin = 0) }
            }
        }

        // ---- Playlist, updates and language: they act at once, outside the draft ----
        Section(tr("🔗 Playlist", "🔗 Listinn"))
        // These buttons call the parent's callbacks directly. Their effects do not go through the
        // draft, so „Til baka“ does not undo them.
        SettingRow(tr("Playlist", "Listi"), tr("Pair from a browser, change the link, or load it again.",
            "Para úr vafra, breyta hlekknum eða sækja hann aftur.")) {
            TvButton(tr("📱 Pair", "📱 Para"), onClick = onPair)
            TvButton(tr("Edit link", "Breyta hlekk"), onClick = onEditPlaylist)
            TvButton(tr("Reload", "Sækja aftur"), onClick = onReload)
        }
        SettingRow(tr("Hidden folders", "Faldar möppur"), tr("Show folders again.", "Sýna möppur aftur.")) {
            TvButton(tr("Choose", "Velja"), onClick = onHiddenGroups)
        }
        Section(tr("⬆️ Updates", "⬆️ Uppfærslur"))
        SettingRow(tr("App update", "Uppfærsla forritsins"), update.message) {
            // Branch order sets priority: checking wins over installing, which wins over an
            // available version. So if update.checking is true and update.available is non-null,
            // the label reads "Checking…".
            Value(when {
                update.checking -> tr("Checking…", "Athuga…")
                update.installing -> tr("Installing…", "Set upp…")
                update.available != null -> tr("Version ${update.available.versionName}", "Útgáfa ${update.available.versionName}")
                else -> tr("None offered", "Engin í boði")
            })
            TvButton(tr("Check", "Athuga"), onClick = onCheckUpdate)
            // Install is offered whenever a version is available and not yet installing. An
            // ongoing check does not hide it.
            if (update.available != null && !update.installing) {
                TvButton(tr("Install", "Setja upp"), primary = true, onClick = onInstallUpdate)
            }
        }
        Section(tr("🌐 Language", "🌐 Tungumál"))
        SettingRow(tr("Language", "Tungumál")) {
            // The selection is read from Lang.isIcelandic(), not from the draft, so exactly one of
            // the two choices is highlighted.
            Choice("English", selected = !Lang.isIcelandic()) { onLanguage("en") }
            Choice("Íslenska", selected = Lang.isIcelandic()) { onLanguage("is") }
        }

        Spacer(Modifier.height(30.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Passes the current draft snapshot. Closing the screen is left to the caller.
            TvButton("Vista", primary = true) { onSave(draft) }
            TvButton("Til baka", onClick = onCancel)
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "Sjálfgefið: buffer 60 sek, VLC user-agent, sókn á 12 klst fresti, " +
                "engin hliðrun.",
            color = Text2, style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun Section(title: String) {
    Text(
        title,
        Modifier.padding(top = 24.dp, bottom = 6.dp),
        color = Text1,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
private fun SettingRow(title: String, hint: String? = null, content: @Composable RowScope.() -> Unit) {
    // The title column takes weight(1f), absorbing the spare width so the controls keep their
    // natural width at the right edge. A null hint skips the second line.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fyrirsögn og hjálpartexti vinstra megin, gildi hægra megin.
        Column(Modifier.weight(1f).padding(end = 16.dp)) {
            Text(title, color = Text1, style = MaterialTheme.typography.bodyLarge)
            if (hint != null) {
                Text(hint, color = Text2, style = MaterialTheme.typography.labelMedium)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            content()
        }
    }
}

@Composable
private fun Value(text: String, bad: Boolean = false) {
    // The 96 dp minimum width keeps the buttons on either side from shifting when the label's
    // length changes between steps.
    Text(
        text,
        modifier = Modifier.widthIn(min = 96.dp),
        color = if (bad) Bad else Accent,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun Toggle(on: Boolean, onChange: (Boolean) -> Unit) {
    // Shows „Á“ or „Af“, with primary styling while on. A click reports the negated value, and the
    // caller stores it.
    TvButton(if (on) "Á" else "Af", primary = on) { onChange(!on) }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // Highlighting uses the same primary style as Toggle. Clicks go straight to onClick.
    TvButton(label, primary = selected, onClick = onClick)
}
