/*
 * Shows a TV pairing screen that starts a pairing run on the controller, displays the code it
 * produces with a live countdown to expiry, and reports progress until a list arrives. The
 * composable reads controller.state, so each new value for code, status, expiresAt, installedCount
 * or message recomposes the screen. Three keyed effects share that state: a retry counter restarts
 * controller.run(), expiresAt restarts the clock loop, and status moves focus back to the first
 * button. Buttons hand control back to the caller through onDone, onManual and onCancel, while
 * statusText and statusColor map each PairStatus to a label and a color.
 */
package app.bradabex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme as TvMaterialTheme
import androidx.tv.material3.Text as TvText
import app.bradabex.pairing.PairCode
import app.bradabex.pairing.PairController
import app.bradabex.pairing.PairStatus
import app.bradabex.tr
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Bad
import app.bradabex.ui.theme.Ink2
import app.bradabex.ui.theme.Ok
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2
import kotlinx.coroutines.delay

/**
 * "Tengja úr vafra" — kóði til að slá inn á vefnum ásamt lista;
 * listinn kemur svo sjálfkrafa í sjónvarpið.
 */
@Composable
fun PairScreen(
    controller: PairController,
    onDone: () -> Unit,
    onManual: () -> Unit,
    onCancel: () -> Unit,
) {
    // collectAsState with no initial value works on a StateFlow, so the screen starts from the
    // controller's current value and recomposes on each new one.
    val state by controller.state.collectAsState()
    // Nýtilraun = ný keyrsla (controller.run) með aukinni lykla-breytu.
    var tries by remember { mutableStateOf(0) }
    // The effect runs once on first composition with tries at 0. Each press of New code increments
    // tries, which cancels the previous effect coroutine before a new one calls controller.run()
    // again.
    LaunchedEffect(tries) { controller.run() }
    // Bakið hættir pöruninni.
    BackHandler { onCancel() }

    // Uppfæri tímann á sekúndu fresti til að sýna hve
    // lengi kóðinn gildir (þarf ekkert frá controllernum fyrir það).
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The effect is keyed on expiresAt, so a new code restarts the loop and refreshes now at once
    // instead of waiting up to a second. The loop stops only when the key changes or the screen
    // leaves composition.
    LaunchedEffect(state.expiresAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Long division truncates toward zero. If 125400 ms remain, left is 125 and the countdown
    // reads 2:05. Once the expiry has passed, the difference is negative and the clamp keeps the
    // display at 0:00.
    val left = ((state.expiresAt - now) / 1000).coerceAtLeast(0)
    val countdown = "%d:%02d".format(left / 60, left % 60)

    // Fókus á fyrsta takka þegar skjárinn skiptir um stöðu.
    val firstFocus = remember { FocusRequester() }
    // Only one button carries firstFocus at a time: Continue when the status is DONE, otherwise
    // New code. Re-requesting focus on every status change keeps focus on a button that still
    // exists after the row is rebuilt.
    LaunchedEffect(state.status) { firstFocus.requestFocus() }

    // done switches the button row between a single Continue button and the retry, manual and back
    // buttons.
    val done = state.status == PairStatus.DONE

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 64.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // --- Titill ---
        TvText(
            tr("📱 Connect from a browser", "📱 Tengja úr vafra"),
            color = Text1,
            style = TvMaterialTheme.typography.headlineLarge,
        )
        Spacer(Modifier.height(10.dp))
        // Lýsing: hvað og hvert.
        TvText(
            tr(
                "Go to pairsite.example/tengja on your phone or computer " +
                    "and enter the code below along with an M3U link or " +
                    "Xtream details. The list arrives here as soon as it is " +
                    "sent — the TV fetches it by itself.",
                "Farðu á pairsite.example/tengja í símanum eða tölvunni og " +
                    "sláðu inn kóðann hér fyrir neðan ásamt M3U-hlekk eða " +
                    "Xtream-upplýsingum. Listinn kemur hingað um leið og " +
                    "hann er sendur — sjónvarpið sækir hann sjálft.",
            ),
            color = Text2,
            modifier = Modifier.widthIn(max = 1000.dp),
            style = TvMaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(30.dp))
        // --- Kóðaspjaldið, með gildistímanum ---
        Column(
            Modifier
                .clip(shape = RoundedCornerShape(16.dp))
                .background(Ink2)
                .padding(horizontal = 36.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Kóðinn sjálfur; "…" á meðan hann er ekki kominn.
            TvText(
                if (state.code.isEmpty()) "…" else PairCode.format(state.code),
                color = Accent,
                style = TvMaterialTheme.typography.displayLarge
                    .copy(letterSpacing = 12.sp),
            )
            // Gildistíminn meðan beðið er, annars autt.
            TvText(
                if (state.status == PairStatus.WAITING)
                    tr("Code valid for $countdown", "Kóðinn gildir í $countdown")
                else " ",
                color = Text2,
                style = TvMaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(18.dp))
        // --- Staðan ---
        TvText(
            statusText(state.status, state.installedCount, state.message),
            color = statusColor(state.status),
            style = TvMaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(26.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Once the status is DONE, only Continue is offered. The system back key still calls
            // onCancel through the BackHandler above.
            if (done) {
                TvButton(
                    onClick = onDone,
                    label = tr("Continue", "Áfram"),
                    primary = true,
                    modifier = Modifier.focusRequester(firstFocus),
                )
            } else {
                // This button gets primary emphasis only in the ERROR state, so after a failure it
                // stands out as the next step.
                TvButton(
                    onClick = { tries++ },
                    label = tr("New code", "Nýr kóði"),
                    primary = state.status == PairStatus.ERROR,
                    modifier = Modifier.focusRequester(firstFocus),
                )
                TvButton(onClick = onManual, label = tr("Enter manually", "Setja inn handvirkt"))
                TvButton(onClick = onCancel, label = tr("Back", "Til baka"))
            }
        }
        Spacer(Modifier.height(22.dp))
        // The note is shown below the buttons in every status.
        TvText(
            tr(
                "Links and passwords travel encrypted (HTTPS) straight " +
                    "to the TV and are kept on the site for at most 10 " +
                    "minutes — they are deleted as soon as the TV fetches them.",
                "Slóðir og lykilorð fara dulkóðuð (HTTPS) beint í sjónvarpið " +
                    "og eru geymd á vefnum í mesta lagi 10 mínútur — þeim " +
                    "er eytt um leið og sjónvarpið sækir þau.",
            ),
            color = Text2,
            modifier = Modifier.widthIn(max = 1000.dp),
            style = TvMaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * A message from the controller replaces the default text only in WAITING and ERROR; STARTING,
 * APPLYING and DONE ignore it, and only DONE uses count. The when has no else branch, so it
 * compiles only if these five cases cover every PairStatus.
 */
private fun statusText(status: PairStatus, count: Int, message: String?): String = when (status) {
    PairStatus.STARTING -> tr("Getting a code from pairsite.example…", "Sæki kóða frá pairsite.example…")
    PairStatus.WAITING -> message ?: tr("Waiting for the list…", "Bíð eftir listanum…")
    PairStatus.APPLYING -> tr("List received — loading channels…", "Listinn kominn — sæki rásir…")
    PairStatus.DONE -> tr("✅ The list is in ($count channels)", "✅ Listinn er kominn inn ($count rásir)")
    PairStatus.ERROR -> message ?: tr("Something went wrong", "Eitthvað fór úrskeiðis")
}

/**
 * DONE and ERROR get their own theme colors. Every other status, including WAITING, uses Accent,
 * the same color as the code on the card.
 */
private fun statusColor(status: PairStatus) = when (status) {
    PairStatus.DONE -> Ok
    PairStatus.ERROR -> Bad
    else -> Accent
}
