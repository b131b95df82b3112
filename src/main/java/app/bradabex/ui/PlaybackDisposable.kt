package app.bradabex.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import app.bradabex.data.ResumeStore

// Tears a player down when the viewer leaves composition; saves the resume
// position for a non-live item that has not finished.
class PlaybackDisposable(
    private val live: Boolean,
    private val resume: ResumeStore,
    private val url: String,
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val finished: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The position is read from the player, so it must be saved before release; a finished
        // item keeps its cleared position.
        if (!live && !finished.value) {
            resume.save(url, player.currentPosition, player.duration)
        }
        // The listener is removed before release so no later callback touches the screen state.
        player.removeListener(listener)
        player.release()
    }
}
