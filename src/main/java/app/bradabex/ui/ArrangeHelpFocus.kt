package app.bradabex.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Tries to focus [f] once per frame, for at most 10 frames, and stops at
 * the first attempt that doesn't throw.
 */
internal suspend fun arrangeHelpFocus(f: FocusRequester) {
    repeat(10) {
        // Each try waits a frame first, since requestFocus throws until the requester is attached.
        withFrameNanos { }
        if (runCatching { f.requestFocus() }.isSuccess) return
    }
}
