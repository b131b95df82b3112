package app.bradabex.ui

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

// Clears the keep-screen-on flag when the player leaves composition, so the
// screen can sleep again.
class WindowFlagDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // With no activity or window, nothing is cleared.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
