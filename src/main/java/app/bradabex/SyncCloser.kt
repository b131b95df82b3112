/*
 * Lets a Compose DisposableEffect close the SyncManager when the effect is disposed.
 */
package app.bradabex

import androidx.compose.runtime.DisposableEffectResult

import app.bradabex.sync.SyncManager

class SyncCloser(private val sync: SyncManager) : DisposableEffectResult {
    override fun dispose() = sync.close()
}
