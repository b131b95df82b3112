package app.bradabex.ui

import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import app.bradabex.sync.SyncManager
import app.bradabex.sync.SyncRoom

import java.util.concurrent.atomic.AtomicInteger

// Viewer hooks for the sync manager. Every Compose state and ExoPlayer change
// is posted to the main handler. hold() pauses for the given seconds; the
// holdGen token keeps an older hold from resuming playback after a newer one.
class PlayerViewer internal constructor(
    private val title: String,
    private val channelKey: String,
    private val clock: SyncClock,
    private val holdGen: AtomicInteger,
    private val main: Handler,
    private val player: ExoPlayer,
    private val bank: MutableState<Bank?>,
    private val bankSec: MutableIntState,
    private val live: Boolean,
    private val notice: MutableState<String?>,
    private val variant: String = "",
) : SyncManager.Viewer {
    override fun channel(): Pair<String, String> =
        Pair(channelKey.ifEmpty { SyncRoom.channelKey(title) }, title)

    override fun playing(): Boolean = clock.playing

    override fun streamTime(): SyncManager.StreamTime? = clock.streamTime()

    override fun hold(sec: Double) {
        // A zero or negative hold does nothing and leaves holdGen alone, so a pending resume still
        // fires.
        if (sec <= 0) return
        // The token is taken before posting, so the delayed resume compares against the newest
        // hold at the time it runs.
        val gen = holdGen.incrementAndGet()
        main.post {
            if (bank.value != null) finishBank(holdGen, player, bank, bankSec)
            if (player.playbackState != Player.STATE_IDLE) player.pause()
        }
        main.postDelayed({
            // An idle player is never started, even when this hold is still the newest.
            if (holdGen.get() == gen && player.playbackState != Player.STATE_IDLE) {
                player.play()
            }
        }, (sec * 1000).toLong())
    }

    override fun setRate(rate: Float) {
        // Errors from the player are ignored.
        main.post { runCatching { player.setPlaybackSpeed(rate) } }
    }

    // Resumes playback if it is stopped but not idle, then banks to the mark.
    override fun bank(mark: Int, sec: Int) {
        main.post {
            if (!player.isPlaying && player.playbackState != Player.STATE_IDLE) {
                player.play()
            }
            syncBank(live, player, bank, bankSec, notice, mark, sec, "herbergið")
        }
    }

    override fun variant(): String = variant

    override fun endBank() {
        main.post { finishBank(holdGen, player, bank, bankSec) }
    }
}
