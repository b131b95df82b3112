package app.bradabex.ui

import android.os.SystemClock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import app.bradabex.data.Resume
import app.bradabex.data.ResumeStore

// ExoPlayer listener that drives the player screen's state holders.
class PlayerListener internal constructor(
    private val player: ExoPlayer,
    private val live: Boolean,
    private val savedPos: Long,
    private val resume: ResumeStore,
    private val url: String,
    private val status: MutableState<PlayerStatus>,
    private val restored: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val retryTick: MutableIntState,
    private val overlay: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val playingSince: MutableLongState,
    private val detail: MutableState<String>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // A failure stays shown while the player rebuffers, so only Ready or actual playback
            // replaces it.
            Player.STATE_BUFFERING -> if (status.value != PlayerStatus.Failed) {
                status.value = PlayerStatus.Buffering
            }
            Player.STATE_READY -> {
                status.value =
                    if (player.isPlaying) PlayerStatus.Playing
                    else PlayerStatus.Paused
                // The restore runs once per listener, on the first Ready, and never for live
                // streams.
                if (!live && !restored.value) {
                    // Reopening a film resumes where it was left, unless it
                    // was left within the last ten seconds.
                    restored.value = true
                    val dur = player.duration
                    // For example, with a duration of 600000 ms, a saved position of 595000 ms is
                    // past 590000, so playback starts from 0.
                    val at = if (dur > 0 && savedPos > dur - 10_000) 0L
                             else savedPos
                    // Positions of five seconds or less get neither a seek nor a notice.
                    if (at > 5_000) {
                        player.seekTo(at)
                        notice.value = "Heldur áfram frá ${Resume.clock(at)}"
                    }
                }
            }
            Player.STATE_ENDED -> if (live) {
                // A live stream that ends is restarted by bumping the retry tick.
                retryTick.intValue = retryTick.intValue + 1
            } else {
                status.value = PlayerStatus.Ended
                // Film over: reveal the overlay and forget the position so
                // replaying starts from the beginning.
                overlay.value = true
                // Setting finished makes PlaybackDisposable skip saving, so the cleared position
                // stays cleared.
                finished.value = true
                resume.clear(url)
            }
            else -> Unit
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            // elapsedRealtime is monotonic, so wall-clock changes do not skew how long playback
            // has run.
            playingSince.longValue = SystemClock.elapsedRealtime()
            status.value = PlayerStatus.Playing
        } else if (status.value == PlayerStatus.Playing) {
            // Buffering/ended states surface their own status via
            // onPlaybackStateChanged.
            status.value = PlayerStatus.Paused
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Remember what broke, mark the player failed and bump the retry tick.
        detail.value = describe(error)
        // Buffering cannot overwrite Failed, so the failure stays visible through the retry.
        status.value = PlayerStatus.Failed
        retryTick.intValue = retryTick.intValue + 1
    }
}
