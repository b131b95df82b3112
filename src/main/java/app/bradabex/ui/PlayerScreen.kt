/*
 * Plays one stream URL in ExoPlayer full screen on a TV and draws its overlay. Most state is
 * remembered per URL, so a new URL resets it. A new player is built whenever the URL, user agent
 * or buffer seconds change, and the DisposableEffect keyed on that player releases the old one. A
 * connect effect keyed on `retryTick` loads the stream, and the player listener, the jam check and
 * lifecycle events bump that tick to reconnect. A half-second loop feeds the sync clock, catches
 * stalls and jams, raises buffer alerts, slows playback to grow the buffer and tracks any running
 * bank. The bank and notice state objects are handed to `PlayerViewer` and `syncBank`, so a sync
 * room can start a bank that this screen then shows and finishes.
 */
package app.bradabex.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.bradabex.tr
import app.bradabex.data.Programme
import app.bradabex.data.Resume
import app.bradabex.data.ResumeStore
import app.bradabex.data.SettingsRules
import app.bradabex.data.SettingsStore
import app.bradabex.player.AudioOption
import app.bradabex.player.AudioTracks
import app.bradabex.player.BufferAlerts
import app.bradabex.player.RetryPolicy
import app.bradabex.player.SniffHolder
import app.bradabex.player.SniffingDataSourceFactory
import app.bradabex.player.StreamKind
import app.bradabex.player.SubOption
import app.bradabex.player.Subtitles
import app.bradabex.sync.SyncManager
import app.bradabex.sync.SyncUi
import app.bradabex.ui.theme.Accent
import app.bradabex.ui.theme.Bad
import app.bradabex.ui.theme.Ok
import app.bradabex.ui.theme.Text1
import app.bradabex.ui.theme.Text2
import app.bradabex.ui.theme.Warn
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/** Load-control target buffer size in bytes. */
private const val TARGET_BUFFER_BYTES = 120 shl 20

/** Hide timeout for the control overlay while playing. */
private const val OVERLAY_HIDE_MS = 8_000L

/** Smallest amount worth filling the buffer for. */
private const val MIN_BANK_SEC = 3

/** Upper bound for the measured buffer cushion. */
private const val MAX_AHEAD_SEC = 600

/** Playback speed used to grow the buffer while it is below the mark. */
private const val GROW_RATE = 0.95f

/** Slower growth speed used while recovering after a reconnect. */
private const val GROW_RATE_RECOVER = 0.9f

/**
 * Tag for the buffer, jam and bank log lines written from the monitoring loop.
 */
private const val LOG_TAG = "Bradabex"

/**
 * `live = false` switches to on-demand handling: resume positions, seek buttons, an Ended state
 * and no reconnect on end or error. `onTrouble` gets `true` for player errors and `false` for
 * stalls and jams. `onClean` gets the seconds of clean playback at each ten-minute step.
 */
@Composable
@Suppress("LongMethod", "LongParameterList", "CyclomaticComplexMethod")
fun PlayerScreen(
    title: String,
    group: String,
    url: String,
    now: Programme?,
    next: Programme?,
    userAgent: String,
    bufferSec: Int,
    growSlow: Boolean = true,
    live: Boolean = true,
    sync: SyncManager? = null,
    channelKey: String = "",
    variants: List<String> = emptyList(),
    variantIndex: Int = 0,
    onVariant: (Int) -> Unit = {},
    onZap: ((Int) -> Unit)? = null,
    overlayAtStart: Boolean = true,
    fav: Boolean? = null,
    onFav: () -> Unit = {},
    onTrouble: (String, Boolean) -> Unit = { _, _ -> },
    onClean: (Int) -> Unit = {},
    onBack: () -> Unit
) {
    // Used both for the player and for the stores and the activity cast below.
    val context = LocalContext.current
    // The loop effect runs for the player's life, so it reads these wrappers to call the newest
    // callbacks without restarting.
    val troubleNow by rememberUpdatedState(onTrouble)
    val cleanNow by rememberUpdatedState(onClean)
    // Only decides whether the sniffing data source is told the stream is `Ts`.
    val kind = remember(url) { StreamKind.of(url) }

    // The headers sniffed from this stream by the data source.
    val sniff = remember(url) { SniffHolder() }
    // Keyed on everything `buildPlayer` reads, so changing any of them builds a fresh player, and
    // the listener effect's `onDispose` releases the old one.
    val player = remember(url, userAgent, bufferSec) {
        buildPlayer(context, userAgent, bufferSec, kind, sniff)
    }

    // Reconnect policy, and a tick that re-runs the connect effect without the URL changing.
    val retry = remember(url) { RetryPolicy() }
    // 0 means the first connect. Any higher value makes the connect effect wait out the retry
    // delay first.
    var retryTick by remember(url) { mutableIntStateOf(0) }

    // Drives the centre text, the overlay status line, the auto-hide timer and `togglePlay`'s
    // restart-from-zero case.
    var status by remember(url) { mutableStateOf(PlayerStatus.Connecting) }
    var detail by remember(url) { mutableStateOf<String?>(null) }

    // Starts from `overlayAtStart` for each URL. The back key and the auto-hide timer clear it.
    var overlay by remember(url) { mutableStateOf(overlayAtStart) }
    // 0 = not playing right now.
    var playingSince by remember(url) { mutableLongStateOf(0L) }

    // Filled every half second by the monitoring loop and shared with the sync viewer.
    val clock = remember(url) { SyncClock() }
    // Not keyed on the URL; positions are stored and cleared per URL inside the store.
    val resume = remember { ResumeStore(context) }
    // A main-thread handler handed to `PlayerViewer` together with `holdGen`.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Bumped whenever a bank ends, so pending delayed actions can tell they are stale.
    val holdGen = remember(url) { AtomicInteger(0) }
    // Read once, before playback starts, and used only on the first READY of an on-demand stream.
    val resumeAt = remember(url) { resume.position(url) }

    // The running fill-the-buffer action and how far it has got.
    val bankState = remember(url) { mutableStateOf<Bank?>(null) }
    // The `MutableState` object itself is passed to `startBank`, `finishBank` and `PlayerViewer`,
    // so a bank started or ended there recomposes this screen.
    var bank by bankState
    val bankSecState = remember(url) { mutableIntStateOf(0) }
    var bankSec by bankSecState

    // Seconds buffered ahead of the play position.
    var cushion by remember(url) { mutableIntStateOf(0) }

    // `alerts.update` yields a level in seconds. Lower levels are treated as more urgent, and 20
    // or less counts as urgent.
    val alerts = remember(url) { BufferAlerts() }
    var alertLevel by remember(url) { mutableStateOf<Int?>(null) }
    var alertAt by remember(url) { mutableLongStateOf(0L) }

    // Position and duration, only tracked for VOD.
    var viewPos by remember(url) { mutableLongStateOf(0L) }
    var viewDur by remember(url) { mutableLongStateOf(0L) }

    // Handed to `PlayerViewer` so notices raised from the sync room appear in the overlay.
    val noticeState = remember(url) { mutableStateOf<String?>(null) }
    var notice by noticeState

    var syncPanel by remember(url) { mutableStateOf(false) }

    // One-shot resume / already-finished for VOD, per URL.
    var restored by remember(url) { mutableStateOf(false) }
    var finished by remember(url) { mutableStateOf(false) }

    // Without a sync manager, a local flow holding a default `SyncUi` keeps the collector typed
    // and non-null.
    val syncUi by remember(sync) { sync?.ui ?: MutableStateFlow(SyncUi()) }.collectAsState()

    val activity = context as? Activity
    // Keeps the screen on while this composable is shown. The activity is passed to
    // `WindowFlagDisposable` for the dispose step.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowFlagDisposable(activity)
    }

    // Holds the saved subtitle and audio track keys, which are reused across streams.
    val settings = remember { SettingsStore(context) }

    // Subtitle / audio tracks exposed by the current stream + the active choices.
    var subOpts by remember(url) { mutableStateOf(emptyList<SubOption>()) }
    // Both choices are reset per URL and picked again in `onTracksChanged`.
    var subCur by remember(url) { mutableStateOf<SubOption?>(null) }
    var audOpts by remember(url) { mutableStateOf(emptyList<AudioOption>()) }
    var audCur by remember(url) { mutableStateOf<AudioOption?>(null) }

    // Local wrappers bind this screen's player and state to the top-level helpers shared with the
    // sync code.
    fun cushionSec(): Int = cushionSec(player)

    // Clamps the setting to the allowed range, then lifts it to at least 20 s. A clamped 45 stays
    // 45, while a clamped 12 becomes 20.
    fun bufferMark(): Int = max(20, bufferSec.coerceIn(SettingsRules.BUFFER_MIN, SettingsRules.BUFFER_MAX))

    fun startBank(want: Int): Int = startBank(live, player, bankState, bankSecState, want)

    fun finishBank() = finishBank(holdGen, player, bankState, bankSecState)

    // A second press ends a running bank. Otherwise a bank starts toward the buffer mark, and the
    // room is told how many seconds are missing and the target.
    fun toggleBank() {
        if (bank != null) {
            finishBank()
            notice = tr("Playing on", "Spilar áfram")
            return
        }
        val mark = bufferMark()
        val need = startBank(mark)
        // `startBank` returns 0 for on-demand, an idle player, or fewer than `MIN_BANK_SEC`
        // missing; the message covers all of these with the current cushion.
        if (need == 0) {
            notice = tr(
                "Buffer is already big enough (${cushionSec()} s)",
                "Buffer er þegar nógu stór (${cushionSec()} sek)"
            )
            return
        }
        notice = tr("Filling buffer up to $mark s", "Hleð buffer upp að $mark sek")
        sync?.announceBank(need, mark)
    }

    // Clamps to [0, duration]. When the duration is unknown (0 or negative), the upper bound is
    // lifted. From 90 s, −30 s gives 60 s; +30 s with a 100 s duration is held at 100 s. The sync
    // clock's drift counter is zeroed after the jump.
    fun seekBy(delta: Long) {
        val dur = player.duration
        val end = if (dur <= 0L) Long.MAX_VALUE else dur
        player.seekTo((player.currentPosition + delta).coerceIn(0L, end))
        clock.behindSec = 0.0
    }

    // Wraps in both directions. Index 0, step −1, with 3 variants gives (0 − 1 + 3) % 3 = 2.
    fun stepVariant(dir: Int) {
        if (variants.size < 2) return
        onVariant((variantIndex + dir + variants.size) % variants.size)
    }

    // Up/down zap channels, left/right switch between variants of this channel.
    fun arrowWithoutOverlay(key: Key): Boolean = when (key) {
        // Up is always consumed: it zaps back, or opens the overlay when zapping is off. Down is
        // consumed only when zapping is possible. Left and right are consumed only when there is
        // more than one variant.
        Key.DirectionUp -> {
            if (onZap != null) onZap(-1) else overlay = true
            true
        }
        Key.DirectionDown -> if (onZap != null) {
            onZap(1)
            true
        } else {
            false
        }
        Key.DirectionLeft -> {
            stepVariant(-1)
            variants.size > 1
        }
        Key.DirectionRight -> {
            stepVariant(1)
            variants.size > 1
        }
        else -> false
    }

    // Resetting first makes the connect effect wait only the policy's first delay. The tick bump
    // re-runs that effect on its Reconnecting path.
    fun reconnect() {
        retry.reset()
        retryTick++
    }

    // After an on-demand stream ends, the play key restarts it from zero instead of toggling.
    fun togglePlay() {
        if (status == PlayerStatus.Ended) {
            player.seekTo(0L)
            player.play()
            return
        }
        if (player.isPlaying) player.pause() else player.play()
    }

    // Keyed on the player, so its `onDispose` is where a replaced or abandoned player is released.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> status = PlayerStatus.Buffering
                    Player.STATE_READY -> {
                        detail = null
                        // The `restored` flag limits the resume seek to the first READY per URL,
                        // so rebuffering later never jumps back to the saved spot.
                        if (!live && !restored) {
                            restored = true
                            if (resumeAt > 0L) player.seekTo(resumeAt)
                        }
                        status = if (player.isPlaying) PlayerStatus.Playing else PlayerStatus.Paused
                    }
                    // A live stream that ends is treated as a drop and reconnected.
                    Player.STATE_ENDED -> if (live) {
                        retryTick++
                    } else {
                        finished = true
                        status = PlayerStatus.Ended
                        overlay = true
                        // Replaying starts from the beginning.
                        resume.clear(url)
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // A start time in elapsed-realtime milliseconds, read by the stable-playback
                // effect.
                playingSince = if (isPlaying) SystemClock.elapsedRealtime() else 0L
                if (isPlaying) {
                    status = PlayerStatus.Playing
                } else if (player.playbackState == Player.STATE_READY) {
                    status = PlayerStatus.Paused
                }
            }

            // Live errors are reported with `true` and retried. On-demand errors stop at Failed
            // until the user reconnects.
            override fun onPlayerError(error: PlaybackException) {
                val why = describe(error)
                detail = why
                if (live) {
                    troubleNow(why, true)
                    retryTick++
                } else {
                    status = PlayerStatus.Failed
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                subOpts = Subtitles.options(tracks)
                // The saved preference wins when the new stream offers that key; otherwise the
                // first option is used and applied right away.
                subCur = subOpts.firstOrNull { it.key == settings.subtitlePref } ?: subOpts.firstOrNull()
                subCur?.let { Subtitles.apply(player, it) }
                audOpts = AudioTracks.options(tracks)
                audCur = audOpts.firstOrNull { it.key == settings.audioPref } ?: audOpts.firstOrNull()
                audCur?.let { AudioTracks.apply(player, it) }
            }
        }
        player.addListener(listener)
        onDispose {
            // The position must be read before `release()`. A finished stream is not saved, so its
            // cleared resume entry stays cleared.
            if (!live && !finished) resume.save(url, player.currentPosition, player.duration)
            player.removeListener(listener)
            player.release()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // On stop, live playback is stopped and the bank is dropped directly, without `finishBank`, so
    // no play() is issued in the background. On-demand playback saves its position and pauses.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    if (live) {
                        bank = null
                        bankSec = 0
                        player.stop()
                    } else {
                        if (!finished) resume.save(url, player.currentPosition, player.duration)
                        player.pause()
                    }
                }
                Lifecycle.Event.ON_START -> {
                    // Only a player that has had its stream: adding the observer also delivers
                    // ON_START, before the first connect has set one.
                    if (live && player.playbackState == Player.STATE_IDLE && player.mediaItemCount > 0) {
                        // The stopped player keeps its media item, so `prepare` alone restarts the
                        // live stream.
                        retry.reset()
                        status = PlayerStatus.Connecting
                        detail = null
                        runCatching {
                            player.prepare()
                            player.playWhenReady = true
                        }
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Re-runs on a new URL, player or tick. A restart cancels any countdown still running.
    LaunchedEffect(url, retryTick, player) {
        alerts.reset()
        alertLevel = null

        if (retryTick == 0) {
            retry.reset()
            status = PlayerStatus.Connecting
            detail = null
        } else {
            status = PlayerStatus.Reconnecting
            // Counts down in one-second steps so the text shows whole seconds rounded up: 2500 ms
            // shows 3, then 2, then 1.
            var left = retry.nextDelayMs()
            while (left > 0L) {
                val secs = (left + 999L) / 1000L
                detail = tr("Reconnecting in $secs seconds…", "Endurtengi eftir $secs sekúndur…")
                val step = minOf(1000L, left)
                delay(step)
                left -= step
            }
            detail = null
        }

        // A throw here ends in Failed with no retry scheduled. The Reconnect button is then the
        // way back.
        runCatching {
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
        }.onFailure { e ->
            detail = e.message ?: e.javaClass.simpleName
            status = PlayerStatus.Failed
        }
    }

    // Tell the retry policy how long playback has been stable.
    LaunchedEffect(player) {
        // Every 5 s, reports how long the current playing run has lasted. Nothing is reported
        // while paused or idle.
        while (true) {
            delay(5000L)
            if (player.isPlaying && playingSince > 0L) {
                retry.onStablePlayback(SystemClock.elapsedRealtime() - playingSince)
            }
        }
    }

    // Twice a second: sync clock, stall/jam detection, buffer alerts, growth speed, bank and VOD progress.
    LaunchedEffect(player, url, live) {
        // The stall, jam, clean-time and save timers are local to this loop and restart with it.
        var last = SystemClock.elapsedRealtime()
        var lastLog = 0L
        var stallSince = 0L
        var stallMarked = false
        var jamSince = 0L
        var cleanMs = 0L
        var savedAt = 0L
        while (true) {
            delay(500L)
            val at = SystemClock.elapsedRealtime()
            // Clamped so a long suspension adds at most 4 s to the drift and clean-time counters.
            val dt = (at - last).coerceIn(0L, 4000L)
            // Buffering is excluded, so the clock and alerts treat a rebuffer like an unprepared
            // player.
            val prepared = player.playbackState != Player.STATE_IDLE &&
                player.playbackState != Player.STATE_ENDED &&
                player.playbackState != Player.STATE_BUFFERING

            clock.playing = player.isPlaying
            clock.prepared = prepared
            clock.ptsBase = if (live) sniff.base() else null
            clock.posSec = player.currentPosition / 1000.0
            clock.posAt = at
            clock.speed = player.playbackParameters.speed
            // Paused live playback falls behind by the full `dt`. Playing at 0.95 for 500 ms adds
            // 0.5 × 0.05 = 0.025 s.
            if (live && prepared && !player.isPlaying) {
                clock.behindSec += dt / 1000.0
            }
            if (live && prepared && player.isPlaying) {
                val speed = player.playbackParameters.speed
                if (speed != 1.0f) clock.behindSec += dt / 1000.0 * (1.0 - speed)
            }

            if (live) cushion = cushionSec()

            // A bank pauses on purpose, so it is not a stall. After 15 s buffering with status
            // still Buffering, the detail is shown and trouble is reported once per stall.
            if (live && player.playbackState == Player.STATE_BUFFERING && bank == null) {
                if (stallSince == 0L) stallSince = at
                if (at - stallSince > 15_000L && status == PlayerStatus.Buffering) {
                    detail = tr(
                        "The stream is not arriving – the provider is responding too slowly",
                        "Straumurinn berst ekki – þjónustan svarar of hægt"
                    )
                    if (!stallMarked) {
                        troubleNow(tr("the provider is responding too slowly", "þjónustan svarar of hægt"), false)
                        stallMarked = true
                    }
                }
            } else {
                // Clears the detail only when it is this stall text, so a player error message set
                // meanwhile stays visible.
                if (stallSince != 0L &&
                    detail?.startsWith(tr("The stream is not arriving", "Straumurinn berst ekki")) == true
                ) {
                    detail = null
                }
                stallSince = 0L
                stallMarked = false
            }

            // Playing or buffering but no longer loading with almost nothing buffered: jammed.
            val state = player.playbackState
            val ahead = player.bufferedPosition - player.currentPosition
            // Ready or buffering, not loading and under 1 s ahead for more than 6 s counts as a
            // jam. Any bank is ended, the trouble is reported, and a fresh reconnect is forced.
            if (live && (state == Player.STATE_READY || state == Player.STATE_BUFFERING) && !player.isLoading && ahead < 1000L) {
                if (jamSince == 0L) jamSince = at
                if (at - jamSince > 6000L) {
                    Log.w(LOG_TAG, "jammed: not loading, ${ahead}ms buffered – reconnecting")
                    if (bank != null) finishBank()
                    troubleNow(tr("the stream got stuck", "straumurinn festist"), false)
                    notice = tr("⚠️ The stream got stuck – reconnecting", "⚠️ Straumurinn festist – tengi aftur")
                    retry.reset()
                    retryTick++
                    jamSince = 0L
                }
            } else {
                jamSince = 0L
            }

            // Report every ten minutes of clean playback.
            if (live) {
                // Clean time counts only while no retry is pending and playback is not failed, and
                // only while playing without a bank. `cleanNow` fires on crossing each 600 s
                // boundary. At 599 800 ms plus 500 ms, `before` is 0 and 600 / 600 = 1, so it
                // fires with 600.
                if (retry.attempt <= 0 && status != PlayerStatus.Failed) {
                    if (player.isPlaying && bank == null) {
                        val before = cleanMs / 1000L / 600L
                        cleanMs += dt
                        val secs = cleanMs / 1000L
                        if (secs / 600L > before) cleanNow(secs.toInt())
                    }
                } else {
                    cleanMs = 0L
                }
            }

            if (live) {
                // Alerts run only without a bank and while prepared. A new level replaces the
                // shown one only if it is equal or lower, which also restarts its timer.
                if (bank == null && prepared) {
                    val level = alerts.update(cushion, bufferMark())
                    if (level != null && (alertLevel == null || level <= alertLevel!!)) {
                        alertLevel = level
                        alertAt = at
                        Log.i(LOG_TAG, "alert=${level}s buffer=${cushion}s")
                    }
                } else {
                    alerts.reset()
                }
                val level = alertLevel
                if (level != null) {
                    // Levels of 10 or less stay until the cushion exceeds 20 s. Levels of 20 or
                    // less clear 10 s after they were last set, and higher levels after 4 s.
                    if (level <= 10) {
                        if (cushion > 20) alertLevel = null
                    } else if (if (level <= 20) at - alertAt > 10_000L else at - alertAt > 4000L) {
                        alertLevel = null
                    }
                }
            }

            // A status line every 5 s, live only.
            if (live && at - lastLog >= 5000L) {
                Log.i(
                    LOG_TAG,
                    "buffer=${cushion}s state=${player.playbackState} playing=${player.isPlaying} speed=" +
                        "${player.playbackParameters.speed} loading=${player.isLoading} retry=${retry.attempt}"
                )
                lastLog = at
            }

            // Play slightly slow to grow the buffer, unless the sync room controls the speed.
            val rateOwned = sync?.rateOwned() == true
            // Plays slower while the cushion is more than one second under the mark, with no bank
            // and no sync-room rate control. With a 30 s mark, 28 s gives slow play and 29 s gives
            // 1.0. After retries, the slower recovery rate is used.
            val speed = if (live && growSlow && !rateOwned && bank == null && cushion < bufferMark() - 1) {
                if (retry.attempt > 0) GROW_RATE_RECOVER else GROW_RATE
            } else {
                1.0f
            }
            // When the sync room owns the rate, this loop never writes the speed.
            if (!rateOwned && player.playbackParameters.speed != speed) {
                runCatching { player.setPlaybackSpeed(speed) }
            }

            val b = bank
            if (b != null) {
                val have = cushionSec()
                bankSec = have
                // Done at `from + want − 1`, with one second of slack: starting from 8 s wanting
                // 22, it finishes at 29 s.
                if (have >= b.from + b.want - 1) {
                    finishBank()
                    notice = tr("Buffer full — playing on", "Buffer fullt — spila áfram")
                } else if (at - b.t0 > 20_000L && have - b.from < MIN_BANK_SEC) {
                    finishBank()
                    notice = tr(
                        "⚠️ The stream is not loading – the provider is sending too slowly",
                        "⚠️ Straumurinn hleðst ekki – þjónustan sendir of hægt"
                    )
                    Log.w(LOG_TAG, "bank stalled: ${have}s after ${(at - b.t0) / 1000L}s")
                } else if (at - b.t0 > (b.want + 20) * 1000L) {
                    finishBank()
                    notice = tr("Stopped loading — it took too long", "Hleðslu hætt — tók of langan tíma")
                }
            }

            // On-demand only: feeds the progress bar and saves the position every 5 s once past
            // the first 5 s.
            if (!live) {
                viewPos = player.currentPosition.coerceAtLeast(0L)
                viewDur = player.duration.coerceAtLeast(0L)
                if (prepared && viewPos > 5000L && at - savedAt > 5000L) {
                    resume.save(url, viewPos, viewDur)
                    savedAt = at
                }
            }
            last = at
        }
    }

    // Keyed on the text, so a new notice restarts the 6 s timer.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(6000L)
            notice = null
        }
    }

    // Only live playback is exposed to the sync room. The variant name is passed only when there
    // is a choice of variants. `ViewerDisposable` gets the manager for the dispose step.
    DisposableEffect(player, sync, live, channelKey) {
        if (sync != null && live) {
            sync.setViewer(PlayerViewer(title, channelKey, clock, holdGen, handler, player, bankState, bankSecState,
                live, noticeState, if (variants.size > 1) variants.getOrElse(variantIndex) { "" } else ""))
        }
        ViewerDisposable(sync)
    }

    // Not keyed on the URL; the URL effect below sets it for each stream.
    var toast by remember { mutableStateOf<String?>(null) }

    // Only key events count as activity for the overlay timeout.
    var lastKeyAt by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }

    // The timer only runs while playing with the sync panel closed. Each key press changes
    // `lastKeyAt` and restarts it, and the 50 ms slack lets the re-check pass just after the delay
    // ends.
    LaunchedEffect(overlay, status, lastKeyAt) {
        if (!overlay || status != PlayerStatus.Playing || syncPanel) return@LaunchedEffect
        delay(OVERLAY_HIDE_MS)
        if (SystemClock.elapsedRealtime() - lastKeyAt >= OVERLAY_HIDE_MS - 50L) overlay = false
    }

    // The toast clears itself 2.5 s after it is set.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(2500L)
            toast = null
        }
    }

    // Shown each time the URL changes, such as "Title · HD (2/3)" when the channel has three
    // variants.
    LaunchedEffect(url) {
        var text = title
        if (variants.size > 1) {
            text = "$text · ${variants.getOrElse(variantIndex) { "" }} (${variantIndex + 1}/${variants.size})"
        }
        toast = text
    }

    // `playFocus` sits on the overlay's Play button, so the box can hand focus to it.
    val boxFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    var boxFocused by remember { mutableStateOf(false) }

    // The box must hold focus for its key handlers to see remote keys.
    LaunchedEffect(Unit) { boxFocus.requestFocus() }

    LaunchedEffect(overlay) {
        // When the overlay hides, focus returns to the box unless the sync panel took over.
        if (!overlay && !syncPanel) runCatching { boxFocus.requestFocus() }
    }

    BackHandler {
        // The first Back closes the overlay. Only a Back with no overlay leaves the screen.
        if (overlay) overlay = false else onBack()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(boxFocus)
            .onFocusChanged { boxFocused = it.isFocused }
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown) lastKeyAt = SystemClock.elapsedRealtime()
                // Records activity but never consumes, so the key still reaches children and
                // `onKeyEvent`.
                false
            }
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                if (overlay) {
                    // Overlay shown but focus still on the box: move it to the play button.
                    if (!boxFocused) return@onKeyEvent false
                    runCatching { playFocus.requestFocus() }
                    return@onKeyEvent true
                }
                when (e.key) {
                    // With an urgent alert (20 or less), OK fills the buffer as the on-screen hint
                    // says. Otherwise it opens the overlay.
                    Key.DirectionCenter, Key.Enter -> {
                        val level = alertLevel
                        if (level != null && level <= 20) toggleBank() else overlay = true
                        true
                    }
                    Key.MediaPlayPause -> {
                        togglePlay()
                        true
                    }
                    else -> arrowWithoutOverlay(e.key)
                }
            }
    ) {
        // Its own controller, spinner and focus are turned off, so remote keys stay with the
        // Compose box and status comes from this screen.
        AndroidView(
            factory = { c ->
                PlayerView(c).also { view ->
                    view.useController = false
                    view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    view.setBackgroundColor(android.graphics.Color.BLACK)
                    view.isFocusable = false
                    view.isFocusableInTouchMode = false
                    view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    view.player = player
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = player }
        )

        // Shown centred only outside Playing and Paused, where it carries the connect, stall or
        // error text.
        if (status != PlayerStatus.Playing && status != PlayerStatus.Paused) {
            Text(
                text = statusText(status, detail),
                modifier = Modifier.align(Alignment.Center),
                color = if (status == PlayerStatus.Failed) Bad else Text2,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        val level = alertLevel
        // Hidden under the overlay, which shows the buffer itself. The urgent text names the OK
        // action handled above.
        if (level != null && !overlay) {
            val urgent = level <= 20
            Text(
                text = tr(
                    if (urgent) "📶 Buffer $cushion s · OK = Fill buffer" else "📶 Buffer $cushion s",
                    if (urgent) "📶 Buffer $cushion sek · OK = Hlaða buffer" else "📶 Buffer $cushion sek"
                ),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(32.dp)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = if (urgent) Bad else Warn,
                style = MaterialTheme.typography.titleMedium
            )
        }

        val shown = toast
        // The toast is also hidden while the overlay is up.
        if (shown != null && !overlay) {
            Text(
                text = shown,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(32.dp)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = Text1,
                style = MaterialTheme.typography.titleMedium
            )
        }

        if (overlay) {
            Overlay(
                title = title,
                group = group,
                now = now,
                next = next,
                live = live,
                status = status,
                detail = detail,
                isPlaying = status == PlayerStatus.Playing,
                extra = OverlayExtra(bank, bankSec, cushion, bufferMark(), viewPos, viewDur, notice, syncUi),
                playFocus = playFocus,
                variants = variants,
                variantIndex = variantIndex,
                onVariant = onVariant,
                onActivity = { lastKeyAt = SystemClock.elapsedRealtime() },
                onTogglePlay = { togglePlay() },
                onToggleBank = { toggleBank() },
                onSeekBy = { seekBy(it) },
                subLabel = subCur?.label,
                onSubtitles = {
                    if (subOpts.isNotEmpty()) {
                        // Cycles to the next option. When the current one is not found, `indexOf`
                        // gives −1, which is lifted to 0, so the second option is picked. From
                        // index 2 of 3, it wraps to 0.
                        val i = subOpts.indexOf(subCur).coerceAtLeast(0)
                        val option = subOpts[(i + 1) % subOpts.size]
                        Subtitles.apply(player, option)
                        subCur = option
                        settings.subtitlePref = option.key
                    }
                },
                audioLabel = if (audOpts.size > 1) audCur?.label else null,
                onAudio = {
                    if (audOpts.size > 1) {
                        // Cycling only happens with two or more audio tracks, matching the label
                        // shown only in that case.
                        val i = audOpts.indexOf(audCur).coerceAtLeast(0)
                        val option = audOpts[(i + 1) % audOpts.size]
                        AudioTracks.apply(player, option)
                        audCur = option
                        settings.audioPref = option.key
                    }
                },
                onReconnect = { reconnect() },
                onSync = {
                    overlay = false
                    syncPanel = true
                },
                onBack = onBack,
                fav = fav,
                onFav = onFav,
                onDismiss = {
                    overlay = false
                    boxFocus.requestFocus()
                }
            )
        }

        if (syncPanel && sync != null) {
            // Closing the panel brings the overlay back and returns focus to the box.
            SyncPanel(sync, { key, name -> sync.requestChannel(key, name) }) {
                syncPanel = false
                overlay = true
                boxFocus.requestFocus()
            }
        }
    }
}

/**
 * The overlay — programme text or VOD position, buffer and sync lines, and the action buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("LongParameterList", "LongMethod")
@Composable
private fun Overlay(
    title: String, group: String, now: Programme?, next: Programme?, live: Boolean, status: PlayerStatus, detail: String?,
    isPlaying: Boolean, extra: OverlayExtra, playFocus: FocusRequester, variants: List<String>, variantIndex: Int,
    onVariant: (Int) -> Unit, onActivity: () -> Unit, onTogglePlay: () -> Unit, onToggleBank: () -> Unit, onSeekBy: (Long) -> Unit,
    subLabel: String? = null, onSubtitles: () -> Unit = {}, audioLabel: String? = null, onAudio: () -> Unit = {},
    onReconnect: () -> Unit, onSync: () -> Unit, onBack: () -> Unit, fav: Boolean? = null, onFav: () -> Unit = {},
    onDismiss: () -> Unit
) {
    // Any key inside the overlay counts as activity and restarts the hide timer, without being
    // consumed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent {
                onActivity()
                false
            }
            .background(Color.Black.copy(alpha = 0.62f))
            .padding(horizontal = 56.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.Bottom
    ) {
        Text(text = title, color = Text1, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
        if (group.isNotEmpty()) Text(text = group, color = Text2, style = MaterialTheme.typography.labelLarge)

        Spacer(Modifier.height(18.dp))

        // Live shows now and next from the guide. On-demand shows position and duration instead.
        if (live) {
            ProgrammeLine(tr("Now", "Nú"), now, Accent)
            Spacer(Modifier.height(6.dp))
            ProgrammeLine(tr("Next", "Næst"), next, Text2)
        } else {
            ProgressLine(extra.pos, extra.dur)
        }

        Spacer(Modifier.height(12.dp))

        if (live) {
            Text(
                text = tr("📶 Buffer: ${extra.cushion} s", "📶 Buffer: ${extra.cushion} sek"),
                color = Text2,
                style = MaterialTheme.typography.labelLarge
            )
        }

        // The target shown is `from + want`, which equals the mark the bank was started toward.
        val bank = extra.bank
        if (bank != null) {
            Text(
                text = tr(
                    "⏸️ Filling buffer ${extra.bankSec} / ${bank.from + bank.want} s",
                    "⏸️ Hleð buffer ${extra.bankSec} / ${bank.from + bank.want} sek"
                ),
                color = Warn,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        extra.notice?.let {
            Text(text = it, color = Accent, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        }

        // Synced-room presence + the last partner action — shown whenever we're joined.
        val sync = extra.sync
        if (sync != null && sync.joined) {
            // The count adds one for this viewer to the listed peers.
            val n = sync.peers.size + 1
            val presence = tr("🤝 ${sync.room} · $n in the room", "🤝 ${sync.room} · $n í herberginu")
            val last = if (sync.lastAction.isNotEmpty()) " · ${sync.lastAction}" else ""
            Text(
                text = presence + last,
                color = if (sync.connected) Ok else Warn,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge
            )
        }

        Spacer(Modifier.height(16.dp))

        // Up anywhere in this row closes the overlay instead of moving focus.
        Row(
            modifier = Modifier.onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp) {
                    onDismiss()
                    true
                } else {
                    false
                }
            },
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Play is the one button holding `playFocus`, so the box's first key while the overlay
            // is up lands here.
            TvButton(
                tr(if (isPlaying) "Pause" else "Play", if (isPlaying) "Pása" else "Spila"),
                Modifier.focusRequester(playFocus),
                true,
                onTogglePlay
            )
            if (live) {
                TvButton(
                    tr(if (bank != null) "Play now" else "Fill buffer", if (bank != null) "Spila núna" else "Hlaða buffer"),
                    Modifier,
                    false,
                    onToggleBank
                )
            } else {
                TvButton(tr("⏪ 30 s", "⏪ 30 sek"), Modifier, false) { onSeekBy(-30_000L) }
                TvButton(tr("30 s ⏩", "30 sek ⏩"), Modifier, false) { onSeekBy(30_000L) }
                // The huge negative step is clamped to 0 in `seekBy`. It is halved so adding the
                // current position cannot overflow.
                TvButton(tr("From start", "Frá byrjun"), Modifier, false) { onSeekBy(-Long.MAX_VALUE / 2) }
            }
            if (audioLabel != null) {
                TvButton(tr("🔊 Audio: $audioLabel", "🔊 Hljóð: $audioLabel"), Modifier, false, onAudio)
            }
            if (subLabel != null) {
                TvButton(tr("💬 Subtitles: $subLabel", "💬 Texti: $subLabel"), Modifier, false, onSubtitles)
            }
        }

        if (variants.size > 1) {
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The current variant gets a dot and the third argument set to `true`.
                variants.forEachIndexed { i, name ->
                    TvButton(if (i == variantIndex) "● $name" else name, Modifier, i == variantIndex) { onVariant(i) }
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TvButton(tr("Reconnect", "Endurtengja"), Modifier, false, onReconnect)
            TvButton(
                if (sync != null && sync.joined) "🤝 ${sync.room}" else tr("🤝 Watch together", "🤝 Horfa saman"),
                Modifier,
                false,
                onSync
            )
            if (fav != null) {
                TvButton(
                    tr(if (fav) "⭐ In favourites" else "☆ Favourite", if (fav) "⭐ Í uppáhalds" else "☆ Uppáhalds"),
                    Modifier,
                    false,
                    onFav
                )
            }
            TvButton(tr("Back", "Til baka"), Modifier, false, onBack)
        }

        Spacer(Modifier.height(14.dp))

        // Buffering is coloured as a warning so a stall message stands out.
        Text(
            text = statusText(status, detail),
            color = when (status) {
                PlayerStatus.Failed -> Bad
                PlayerStatus.Buffering -> Warn
                else -> Text2
            },
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/** VOD position / duration with a thin progress bar. */
@Composable
private fun ProgressLine(pos: Long, dur: Long) {
    // Without a known duration, it shows "--:--" and an empty bar. At 30 s of 120 s, the bar fills
    // 0.25.
    Row(Modifier.fillMaxWidth(0.6f).height(18.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text = Resume.clock(pos), color = Text1, style = MaterialTheme.typography.labelLarge)
        Text(
            text = " / " + (if (dur > 0L) Resume.clock(dur) else "--:--"),
            color = Text2,
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.width(14.dp))
        Box(Modifier.weight(1f).height(4.dp).background(Text2.copy(alpha = 0.28f))) {
            val fraction = if (dur > 0L) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
            Box(Modifier.fillMaxWidth(fraction).height(4.dp).background(Accent))
        }
    }
}

/** "HH:MM–HH:MM  Title" for an EPG programme behind a label, or "No EPG" when there isn't one. */
@Composable
private fun ProgrammeLine(label: String, p: Programme?, labelColor: Color) {
    // The label column has a fixed width so the Now and Next times line up.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, modifier = Modifier.width(56.dp), color = labelColor, style = MaterialTheme.typography.labelLarge)
        Text(
            text = if (p == null) tr("No EPG", "Engin dagskrá") else "${hhmm(p.start)}–${hhmm(p.stop)}  ${p.title}",
            color = Text1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** The one line of status text — connecting / reconnecting / an error. */
private fun statusText(status: PlayerStatus, detail: String?): String = when (status) {
    PlayerStatus.Connecting -> tr("Connecting…", "Tengist…")
    PlayerStatus.Reconnecting -> detail ?: tr("Reconnecting…", "Endurtengi…")
    // Buffering and Reconnecting show `detail` when set, which carries the stall text and the
    // countdown.
    PlayerStatus.Buffering -> detail ?: tr("Loading…", "Hleð…")
    PlayerStatus.Playing -> tr("Playing", "Spilar")
    PlayerStatus.Paused -> tr("Pause", "Pása")
    PlayerStatus.Ended -> tr("Ended", "Lokið")
    // Failed wraps `detail` when set, and shows a generic line otherwise.
    PlayerStatus.Failed -> detail?.let { tr("Error: $it", "Villa: $it") } ?: tr("Stream error", "Villa í streymi")
}

/**
 * A human line for playback failures: known error codes get a fixed text, otherwise the
 * cause's message, falling back to the error code name.
 */
fun describe(error: PlaybackException): String {
    // Blank cause messages are ignored, so unmatched codes fall back to the code name.
    val cause = error.cause?.message?.takeIf { it.isNotBlank() }
    return when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            tr("Couldn't reach the server", "Náði ekki sambandi við þjóninn")
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
            tr("The server didn't respond (HTTP)", "Þjónninn svaraði ekki (HTTP)")
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
            tr("Link not found", "Slóðin fannst ekki")
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
            tr("The stream is corrupt", "Streymisstrengurinn er skemmdur")
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
            tr("Format not supported", "Sniðið er ekki stutt")
        else -> cause ?: error.errorCodeName
    }
}

/**
 * Whole seconds, truncated and held to 0..`MAX_AHEAD_SEC`. Buffered at 45.5 s with the position at
 * 12 s gives 33.
 */
internal fun cushionSec(player: ExoPlayer): Int =
    ((player.bufferedPosition - player.currentPosition) / 1000L).toInt().coerceIn(0, MAX_AHEAD_SEC)

// Pauses until `want` seconds are buffered; returns the seconds still missing, or 0.
internal fun startBank(live: Boolean, player: ExoPlayer, bankState: MutableState<Bank?>, bankSecState: MutableIntState, want: Int): Int {
    var bank by bankState
    var bankSec by bankSecState
    // No bank for on-demand or for a player with no stream loaded.
    if (!live || player.playbackState == Player.STATE_IDLE) return 0
    // A running bank is left as is, and its missing seconds are returned.
    bank?.let { return it.want }
    val have = cushionSec(player)
    val need = want - have
    // Too little to gain: a 30 s target with 28 s buffered needs 2, which is under 3, so it
    // returns 0.
    if (need < MIN_BANK_SEC) return 0
    // `from` records the starting cushion, so the completion test in the loop aims at `from +
    // want`, which is the requested target.
    bank = Bank(want = need, from = have, t0 = SystemClock.elapsedRealtime())
    bankSec = have
    player.pause()
    return need
}

internal fun finishBank(holdGen: AtomicInteger, player: ExoPlayer, bankState: MutableState<Bank?>, bankSecState: MutableIntState) {
    var bank by bankState
    var bankSec by bankSecState
    // A no-op when there is no bank, so repeated calls do not bump `holdGen` or call play again.
    if (bank == null) return
    bank = null
    bankSec = 0
    holdGen.incrementAndGet()
    // Resumes only a player that still has a stream and has not ended.
    if (player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED) {
        player.play()
    }
}

// A bank started by someone else in the sync room.
internal fun syncBank(
    live: Boolean, player: ExoPlayer, bankState: MutableState<Bank?>, bankSecState: MutableIntState,
    noticeState: MutableState<String?>, fallback: Int, sec: Int, who: String,
) {
    var notice by noticeState
    // Requests under 5 s are raised to the fallback or `MIN_BANK_SEC`, whichever is larger. The
    // notice appears only if a bank actually started.
    var want = sec
    if (want < 5) want = max(fallback, MIN_BANK_SEC)
    if (startBank(live, player, bankState, bankSecState, want) > 0) {
        notice = tr("🤝 $who is filling the buffer ($want s)", "🤝 $who hleður buffer ($want sek)")
    }
}

/** Build the player for a stream kind, with a buffer sized from the chosen buffer seconds. */
private fun buildPlayer(context: Context, userAgent: String, bufferSec: Int, kind: StreamKind, sniff: SniffHolder): ExoPlayer {
    // Requested buffer plus 30 s of headroom, kept between 60 and 120 s.
    val maxBuf = (bufferSec.coerceIn(SettingsRules.BUFFER_MIN, SettingsRules.BUFFER_MAX) * 1000 + 30_000).coerceAtLeast(60_000).coerceAtMost(120_000)
    // Min and max buffer are both `maxBuf`, so loading continues until full. With 45 s chosen, 45
    // 000 + 30 000 = 75 000 ms, which is inside 60–120 s. Playback starts at 2.5 s buffered, or 5
    // s after a rebuffer. Because time is not given priority over size, the byte target can end
    // loading before `maxBuf`.
    val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(maxBuf, maxBuf, 2_500, 5_000)
        .setTargetBufferBytes(TARGET_BUFFER_BYTES)
        .setPrioritizeTimeOverSizeThresholds(false)
        .build()

    // An empty user agent gets a fixed default. Connect and read time out at 15 s and 20 s, and
    // redirects may switch between HTTP and HTTPS.
    val http = DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent.ifEmpty { "VLC/3.0.20 LibVLC/3.0.20" })
        .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
        .setAllowCrossProtocolRedirects(true)
    // Every request goes through the sniffer, which fills `sniff`. The flag is true only for `Ts`
    // streams.
    val dataSourceFactory = SniffingDataSourceFactory(http, sniff, kind == StreamKind.Ts)

    // Set to play as soon as the connect effect prepares a stream.
    return ExoPlayer.Builder(context)
        .setLoadControl(loadControl)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
        .build().apply { playWhenReady = true }
}
