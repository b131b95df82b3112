package app.bradabex.ui

import androidx.compose.runtime.DisposableEffectResult

import app.bradabex.sync.SyncManager

// Detaches the viewer from the sync manager when the player leaves composition.
class ViewerDisposable(private val manager: SyncManager?) : DisposableEffectResult {
    override fun dispose() {
        // With no manager, there is nothing to detach.
        manager?.setViewer(null)
    }
}
