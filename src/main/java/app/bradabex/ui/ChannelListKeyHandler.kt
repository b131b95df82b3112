package app.bradabex.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for the channel list: a Left key press, while nothing is
 * held, is handed to [onLeft], whose result tells whether it was consumed.
 */
internal class ChannelListKeyHandler(
    private val isHeld: Boolean,
    private val onLeft: () -> Boolean
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only a KeyDown can be consumed. isHeld is checked before onLeft, so onLeft never runs
        // while something is held.
        return e.type == KeyEventType.KeyDown &&
            e.key == Key.DirectionLeft && !isHeld && onLeft()
    }
}
