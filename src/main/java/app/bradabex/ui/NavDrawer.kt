/*
 * Builds a TV side navigation drawer that widens while any of its items holds focus, and a
 * full-screen exit confirmation. NavDrawer takes its open flag from focus on the whole column,
 * animates between two widths, and passes that flag to each DrawerItem so labels appear only while
 * open. Only the item for the current section gets the caller's FocusRequester, so requesting that
 * focus lands on the selected entry. ExitDialog moves initial focus to No and sends back presses
 * to the same callback.
 */
package app.bradabex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import app.bradabex.R
import app.bradabex.tr
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Ink
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2

/**
 * When focus enters, the drawer grows by 184 dp (260 minus 76) and shrinks back when focus leaves.
 */
val DRAWER_COLLAPSED = 76.dp
private val DRAWER_OPEN = 260.dp

@Composable
fun NavDrawer(
    current: Section,
    focus: FocusRequester,
    onSelect: (Section) -> Unit,
    onFocused: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing else sets open; it follows focus only, so it starts collapsed on each new
    // composition.
    var open by remember { mutableStateOf(false) }
    // Each change of open retargets the animation, so a quick focus in and out reverses the width
    // mid-animation.
    val width by animateDpAsState(
        targetValue = if (open) DRAWER_OPEN else DRAWER_COLLAPSED,
        label = "drawer",
    )

    Column(
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .background(Ink)
            .onFocusChanged {
                // hasFocus is true while the column or any child has focus, so moving between
                // items keeps the drawer open; the caller gets the same flag.
                open = it.hasFocus
                onFocused(it.hasFocus)
            }
            .padding(vertical = 22.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, bottom = 26.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = "Bradabex",
                modifier = Modifier.size(40.dp),
            )
            // Showing the name only while open keeps the collapsed layout to the logo: 22 dp start
            // padding plus 40 dp logo fits in 76 dp.
            if (open) {
                Spacer(Modifier.width(12.dp))
                Text(
                    "Bradabex",
                    color = Text1,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        // Items follow the declaration order of Section.entries, and each click reports its own
        // section through onSelect.
        Section.entries.forEach { section ->
            val selected = section == current
            // If no entry equals current, the requester is attached to no item and requesting it
            // has nothing to focus.
            DrawerItem(
                section = section,
                selected = selected,
                expanded = open,
                modifier = if (selected) Modifier.focusRequester(focus) else Modifier,
                onClick = { onSelect(section) },
            )
        }
    }
}

@Composable
private fun DrawerItem(
    section: Section,
    selected: Boolean,
    expanded: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Focus outranks selection: the focused item gets 0.34 alpha, the selected but unfocused item
    // 0.14, and others no fill.
    val bg = when {
        focused -> Accent.copy(alpha = 0.34f)
        selected -> Accent.copy(alpha = 0.14f)
        else -> Color.Transparent
    }
    // The outer padding comes before the background, leaving a gap around the rounded highlight.
    // The inner padding comes after clickable, so it spaces the content inside the highlight.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 3.dp)
            .background(bg, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is always drawn, so the collapsed drawer shows icons only.
        Text(section.icon, color = Text1, style = MaterialTheme.typography.headlineSmall)
        if (expanded) {
            Spacer(Modifier.width(16.dp))
            Text(
                section.label,
                color = if (selected || focused) Text1 else Text2,
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/** Exit confirmation; back answers no. */
@Composable
fun ExitDialog(onYes: () -> Unit, onNo: () -> Unit) {
    val noFocus = remember { FocusRequester() }
    // Retry once per frame, up to 10 frames, until the button accepts focus.
    LaunchedEffect(Unit) {
        repeat(10) {
            withFrameNanos { }
            // requestFocus throws while the requester is not yet attached; runCatching swallows
            // that, and after 10 failed frames the effect stops without focusing anything.
            if (runCatching { noFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    // Back presses call onNo, so backing out of the dialog answers no instead of closing the app.
    BackHandler { onNo() }
    Box(
        Modifier.fillMaxSize().background(Ink),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                tr("Close the app?", "Viltu loka forritinu?"),
                color = Text1,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // No is laid out first and holds the requester, so it takes initial focus and an
                // immediate confirm press answers no.
                TvButton(tr("No", "Nei"), Modifier.focusRequester(noFocus), true, onClick = onNo)
                TvButton(tr("Yes", "Já"), onClick = onYes)
            }
        }
    }
}
