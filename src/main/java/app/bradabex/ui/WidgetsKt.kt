/*
 * Provides TV-styled Compose widgets: a local clock formatter, a button and a text field that
 * restyle themselves on focus, and a left rail of pinned entries, an "All" row and groups, with an
 * arrange mode run from remote-control key handlers. TvRail builds every row from TvRailItem and
 * attaches arrangeKeys to the group rows. arrangeKeys keeps remembered per-row state to tell a
 * short OK press from a held one, while longOk keeps its flag in a holder the caller supplies. The
 * rail owns neither order, marks nor the held group; it reports intents through callbacks and
 * redraws from the values passed back in. ArrangeHelp is a dialog describing those keys.
 */
@file:JvmName("WidgetsKt")

package app.bradabex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.bradabex.tr
import app.bradabex.data.Personal
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Ink
import app.bradabex.ui.theme.Ink2
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 24-hour pattern with no seconds, so any instant within the same minute formats identically.
 */
private val TIME_FMT = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Interprets ms as epoch milliseconds and renders them in the device's current zone; for example 0
 * ms gives "00:00" when the system zone is UTC.
 */
fun hhmm(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(TIME_FMT)

@Composable
fun TvButton(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // The same source is handed to clickable below, so the collected focus state is the
    // clickable's own focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Focus wins over primary: a focused button inverts to a Text1 background with Ink text,
    // whatever primary is.
    val bg = when {
        focused -> Text1
        primary -> Accent.copy(0.18f)
        else -> Text1.copy(0.07f)
    }
    val fg = when {
        focused -> Ink
        primary -> Accent
        else -> Text1
    }
    Box(
        modifier = modifier
            // Focused buttons grow slightly.
            .graphicsLayer {
                // Scaling inside graphicsLayer changes only drawing, not measured size, so an 8%
                // grow on focus never shifts neighbouring layout.
                val s = if (focused) 1.08f else 1f
                scaleX = s
                scaleY = s
            }
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(
                width = if (focused) 3.dp else if (primary) 1.5.dp else 0.dp,
                color = if (focused || primary) Accent else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = fg, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Single-line input whose Done action runs onDone when one is given and otherwise does nothing.
 */
@Composable
fun TvField(
    label: String = "",
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String = "",
    focusRequester: FocusRequester? = null,
    onDone: (() -> Unit)? = null,
) {
    // Focus is tracked through onFocusChanged on the field and drives the thicker Accent border.
    var focused by remember { mutableStateOf(false) }
    Column(modifier = modifier) {
        // An empty label drops both the caption and its spacer, so the box starts at the top of
        // the column.
        if (label.isNotEmpty()) {
            Text(label, color = Text2, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
        }
        // The focus requester, when supplied, is attached before onFocusChanged so callers can
        // move focus into this exact field.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = { onDone?.invoke() },
            ),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = Text1),
            cursorBrush = SolidColor(Accent),
            modifier = Modifier
                .fillMaxWidth()
                .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
                .onFocusChanged { focused = it.isFocused }
                .background(Ink2, RoundedCornerShape(10.dp))
                .border(
                    if (focused) 2.dp else 1.dp,
                    if (focused) Accent else Text2.copy(0.3f),
                    RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            decorationBox = { inner ->
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    // The placeholder is drawn only while value is empty, and inner() is still
                    // called afterwards so the cursor and typed text draw over it.
                    Text(placeholder, color = Text2.copy(0.55f),
                        style = MaterialTheme.typography.bodyLarge)
                }
                inner()
            }
        )
    }
}

/**
 * Left rail: the [pinned] entries, an "All" row carrying the total count of
 * [groups], then the groups themselves. In arrange mode the group rows take
 * [arrangeKeys]; [marks] get a ✓ and [held] gets a ↕.
 */
@Composable
fun TvRail(
    title: String,
    groups: List<Pair<String, Int>>,
    current: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    onRight: () -> Boolean = { false },
    selectedFocus: FocusRequester? = null,
    onLeft: () -> Boolean = { false },
    arranging: Boolean = false,
    marks: Set<String> = emptySet(),
    held: String? = null,
    onArrange: (() -> Unit)? = null,
    onToggleMark: (String) -> Unit = {},
    onHold: (String?) -> Unit = {},
    onStep: (name: String, delta: Int) -> Unit = { _, _ -> },
    onTop: () -> Unit = {},
    pinned: List<Pair<String, Int>> = emptyList(),
) {
    // Recomputed only when the groups list changes; pinned counts are not added to the All total.
    val total = remember(groups) { groups.sumOf { it.second } }
    // Pinned rows come first, then "All", then the groups.
    val special = pinned.size
    // Remembered with no keys, so this index is fixed at first composition. For example, with 2
    // pinned entries and current equal to the third group, the index is 2 + 1 + 2 = 5. A current
    // found in neither list gives 2 + 1 - 1 = 2, which is the All row.
    val selIndex = remember {
        val pi = pinned.indexOfFirst { it.first == current }
        if (pi >= 0) pi
        else if (current != null) special + 1 + groups.indexOfFirst { it.first == current }
        else special   // the "All" row sits right after the pinned ones
    }
    // Starts the list scrolled so the selected row sits about four rows below the top; selIndex 5
    // opens at item 1, and rows near the top clamp to 0.
    val listState = rememberLazyListState((selIndex - 4).coerceAtLeast(0))
    Column(
        modifier
            .width(280.dp)
            .fillMaxHeight()
            .background(Ink2)
            .padding(vertical = 18.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 2.dp, end = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Text2,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The Arrange/Done toggle appears only when onArrange is given; without it the rail
            // can never enter arrange mode on its own.
            if (onArrange != null) {
                TvSmallButton(
                    tr(
                        if (arranging) "✓ Done" else "↕ Arrange",
                        if (arranging) "✓ Búið" else "↕ Raða"
                    ),
                    onArrange
                )
            }
        }

        if (arranging) {
            // Hint precedence: a held group wins over marks, and marks win over the idle
            // instructions; the mark count is interpolated live.
            val hint = if (held != null) {
                tr("▲▼ move · OK drop", "▲▼ færa · OK sleppa")
            } else if (marks.isNotEmpty()) {
                tr("➡ moves ${marks.size} to top · OK marks more",
                    "➡ setur ${marks.size} efst · OK merkir fleiri")
            } else {
                tr("OK marks · hold OK = move", "OK merkir · halda OK inni = færa")
            }
            Text(
                text = hint,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                color = Text2,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The move-to-top button is offered only while something is marked and nothing is
            // held, matching the Right-key rule in arrangeKeys.
            if (marks.isNotEmpty() && held == null) {
                TvButton(
                    tr("⤒ Move ${marks.size} to top", "⤒ Færa ${marks.size} efst"),
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    primary = true,
                    onClick = onTop
                )
            }
        }

        // This requester is attached only to the held row, kept separate from selectedFocus so
        // focus can follow the held group as it moves.
        val singleFocus = remember { FocusRequester() }
        // While a group is held, bring it into view if needed and move focus
        // onto it once its row is laid out.
        LaunchedEffect(groups, held, arranging) {
            if (!arranging) return@LaunchedEffect
            val single = held ?: return@LaunchedEffect
            // Lazy indices run pinned rows, then All at special, then groups; a group at index g
            // is lazy item special + 1 + g, which is idx.
            val pos = special + groups.indexOfFirst { it.first == single }
            val idx = pos + 1
            val first = listState.firstVisibleItemIndex
            // The first and last visible items may be only partly shown, so a row on either edge
            // also triggers a scroll.
            val last = first + listState.layoutInfo.visibleItemsInfo.size - 1
            if (idx <= first || idx >= last) {
                // Scrolling to pos - 3 puts the held row roughly four items below the top, leaving
                // context above it.
                listState.scrollToItem((pos - 3).coerceAtLeast(0))
            }
            // The row may not be composed yet after the scroll, so focus is retried once per frame
            // for up to ten frames; runCatching turns a throwing request into a retry, and after
            // ten failures the effect ends quietly.
            repeat(10) {
                withFrameNanos { }
                if (runCatching { singleFocus.requestFocus() }.isSuccess) return@LaunchedEffect
            }
        }

        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // Pinned rows never get arrange keys, and their clicks are ignored while arranging.
            items(pinned.size) { i ->
                val (name, n) = pinned[i]
                TvRailItem(
                    label = Personal.shown(name),
                    count = n,
                    selected = current == name,
                    onRight = onRight,
                    focus = if (current == name) selectedFocus else null,
                    onLeft = onLeft,
                    onClick = { if (!arranging) onSelect(name) }
                )
            }
            // The All row selects null and shows the sum of the group counts only.
            item {
                TvRailItem(
                    label = tr("All", "Allt"), count = total,
                    selected = current == null,
                    onRight = onRight,
                    focus = if (current == null) selectedFocus else null,
                    onLeft = onLeft,
                    onClick = { if (!arranging) onSelect(null) }
                )
            }
            items(groups.size) { i ->
                val (name, n) = groups[i]
                val on = current == name
                val marked = marks.contains(name)
                val heldHere = held == name
                // A held row shows the ↕ prefix even if it is also marked.
                val label = when {
                    heldHere -> "↕ $name"
                    marked -> "✓ $name"
                    else -> name
                }
                // Marked and held rows render as selected so they stay highlighted while focus
                // moves elsewhere. The held row takes singleFocus in place of selectedFocus.
                TvRailItem(
                    label = label,
                    count = n,
                    selected = on || marked || heldHere,
                    onRight = onRight,
                    focus = if (heldHere) singleFocus else if (on) selectedFocus else null,
                    onLeft = onLeft,
                    modifier = Modifier.arrangeKeys(
                        enabled = arranging,
                        isHeld = heldHere,
                        hasMarks = marks.isNotEmpty(),
                        // OK drops a held group, otherwise toggles this row's mark.
                        onShort = { if (held != null) onHold(null) else onToggleMark(name) },
                        onLong = { onHold(if (heldHere) null else name) },
                        onTop = onTop,
                        onStep = { d -> onStep(name, d) },
                        fallbackRight = onRight,
                    ),
                    onClick = { onSelect(name) }
                )
            }
        }
    }
}

/**
 * Arrange-mode keys for a rail row: a short OK press calls [onShort], holding
 * OK calls [onLong] once, ▲/▼ on the held row call [onStep], and Right calls
 * [onTop] when marks exist or [fallbackRight] otherwise.
 */
fun Modifier.arrangeKeys(
    enabled: Boolean,
    isHeld: Boolean,
    hasMarks: Boolean,
    onShort: () -> Unit,
    onLong: () -> Unit,
    onTop: () -> Unit,
    onStep: (Int) -> Unit,
    fallbackRight: () -> Boolean = { false },
): Modifier = composed {
    var longFired by remember { mutableStateOf(false) }
    var down by remember { mutableStateOf(false) }
    onPreviewKeyEvent { e ->
        if (!enabled) return@onPreviewKeyEvent false
        when (e.key) {
            // OK, Enter and keypad Enter all count as the OK button; both their down and up events
            // are consumed while enabled, so clickable never sees them in arrange mode.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> when (e.type) {
                KeyEventType.KeyDown -> {
                    // A repeatCount of 0 is the initial press and starts tracking; later repeats
                    // mean the key is held, and only the first of them fires onLong.
                    if (e.nativeKeyEvent.repeatCount == 0) {
                        down = true
                        longFired = false
                    } else if (down && !longFired) {
                        longFired = true
                        onLong()
                    }
                    true
                }
                KeyEventType.KeyUp -> {
                    // A release counts as a short press only if this row saw the matching initial
                    // press and no long press fired; a stray release just resets the state.
                    if (down && !longFired) onShort()
                    down = false
                    longFired = false
                    true
                }
                else -> false
            }
            Key.DirectionUp, Key.DirectionDown -> {
                // Arrows on rows that are not held fall through, so ordinary focus movement still
                // works in arrange mode.
                if (!isHeld) return@onPreviewKeyEvent false
                // The up event is consumed too but does nothing; each key-repeat down steps again,
                // so holding an arrow keeps moving the group.
                if (e.type == KeyEventType.KeyDown) onStep(if (e.key == Key.DirectionUp) -1 else 1)
                true
            }
            // Only key-down is handled; with marks, Right is consumed as move-to-top, otherwise
            // fallbackRight's result decides whether the row's own handler still sees the key.
            Key.DirectionRight -> when {
                e.type != KeyEventType.KeyDown -> false
                hasMarks -> {
                    onTop()
                    true
                }
                else -> fallbackRight()
            }
            else -> false
        }
    }
}

/**
 * Fires [onLong] once while OK is held down (on the first key repeat); the
 * release that follows a long press is consumed so it doesn't also click.
 */
fun Modifier.longOk(enabled: Boolean, holder: LongOk, onLong: () -> Unit): Modifier =
    onPreviewKeyEvent { e ->
        if (!enabled) return@onPreviewKeyEvent false
        // Keys other than OK pass straight through untouched.
        if (e.key != Key.DirectionCenter && e.key != Key.Enter && e.key != Key.NumPadEnter) {
            return@onPreviewKeyEvent false
        }
        when (e.type) {
            // The initial press is not consumed, so clickable still receives it. Every repeat is
            // consumed, but onLong fires only on the first one.
            KeyEventType.KeyDown -> if (e.nativeKeyEvent.repeatCount >= 1) {
                if (!holder.fired) {
                    holder.fired = true
                    onLong()
                }
                true
            } else false
            // After a long press the release is swallowed and the flag is cleared, ready for the
            // next press.
            KeyEventType.KeyUp -> if (holder.fired) {
                holder.fired = false
                true
            } else false           // a short release is the click — let it reach clickable
            else -> false
        }
    }

/**
 * Short walkthrough of arrange mode. The dismiss button takes focus when the
 * dialog opens.
 */
@Composable
fun ArrangeHelp(what: String, onDismiss: () -> Unit) {
    // The dialog closes through onDismissRequest as well as through the button, and both call
    // onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        val focus = remember { FocusRequester() }
        // Runs once when the dialog content first composes, giving the button focus so OK
        // dismisses immediately.
        LaunchedEffect(Unit) { focus.requestFocus() }
        Column(
            Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(Ink2)
                .padding(horizontal = 36.dp, vertical = 28.dp),
        ) {
            Text(tr("↕ Arrange $what", "↕ Raða $what"), color = Text1,
                style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(18.dp))
            // Three numbered steps mirror the keys that arrangeKeys handles: OK to mark, Right to
            // move marks to the top, and hold OK to move one row.
            listOf(
                tr("1.  OK selects ✓ – as many as you like", "1.  OK velur ✓ – eins margar og þú vilt"),
                tr("2.  ➡ right arrow moves them to the top", "2.  ➡ hægri ör setur þær efst"),
                tr("3.  Hold OK to move one: ▲▼ and OK drops it", "3.  Haltu OK inni til að færa eina: ▲▼ og OK sleppir"),
            ).forEach { Text(it, color = Text1, style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(vertical = 5.dp)) }
            Spacer(Modifier.height(22.dp))
            TvButton(tr("Got it – start", "Skilið – byrja"), primary = true,
                modifier = Modifier.focusRequester(focus), onClick = onDismiss)
        }
    }
}

/** Compact text button. */
@Composable
private fun TvSmallButton(label: String, onClick: () -> Unit) {
    // onFocusChanged sits before clickable, so it reports focus on the clickable's focus target
    // and switches the background.
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Accent.copy(0.45f) else Ink.copy(0.6f))
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) { Text(label, color = Text1, style = MaterialTheme.typography.labelLarge) }
}

/**
 * A focusable rail row. Right and Left go to [onRight] and [onLeft], which
 * report whether they consumed the key; [focus], when given, is attached to
 * this row.
 */
@Composable
private fun TvRailItem(
    label: String,
    count: Int,
    selected: Boolean,
    onRight: () -> Boolean,
    focus: FocusRequester?,
    onLeft: () -> Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Row focus comes from the clickable's interaction source, as in TvButton.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Focus tints harder than selection, so a focused selected row still stands out.
    val bg = when {
        focused -> Accent.copy(alpha = 0.34f)
        selected -> Accent.copy(alpha = 0.12f)
        else -> Color.Transparent
    }
    // Modifier order matters: the caller's modifier, such as arrangeKeys, comes before this row's
    // own key handler and clickable, so it previews keys first.
    Row(
        Modifier
            .fillMaxWidth()
            .then(focus?.let { Modifier.focusRequester(it) } ?: Modifier)
            .background(bg)
            .then(modifier)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (e.key) {
                    Key.DirectionRight -> onRight()
                    Key.DirectionLeft -> onLeft()
                    else -> false
                }
            }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes all remaining width and ellipsises on one line, keeping the count pinned
        // to the right edge.
        Text(label, color = if (selected || focused) Text1 else Text2,
            style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text("$count", color = Text2, style = MaterialTheme.typography.bodyMedium)
    }
}
