/*
 * Returned from a Compose DisposableEffect so that disposing the effect closes the SyncManager.
 */
package app.bradabex

import androidx.compose.runtime.DisposableEffectResult

import app.bradabex.sync.SyncManager

class SyncDisposable(private val sync: SyncManager) : DisposableEffectResult {
    override fun dispose() {
        sync.close()
    }
}
