/*
 * Turns key events for the arrange overlay into tap, hold, top and step actions, returning true
 * when the event is consumed. Confirm keys are tracked across KeyDown and KeyUp through two flags
 * kept in caller-supplied MutableState, so they outlive this object. All other keys act only on
 * KeyDown.
 */
package app.bradabex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for the arrange overlay: Center/Enter tap = [onShort],
 * hold = [onLong]; Right = [onTop] (or [fallbackRight] with no marks);
 * Up/Down step a held block by -1/+1.
 */
internal class ArrangeKeysKeyHandler(
    private val enabled: Boolean,
    private val onLong: () -> Unit,
    private val onShort: () -> Unit,
    private val hasMarks: Boolean,
    private val onTop: () -> Unit,
    private val fallbackRight: () -> Boolean,
    private val isHeld: Boolean,
    private val onStep: (Int) -> Unit,
    private val downState: MutableState<Boolean>,
    private val longFiredState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * Set only by the initial confirm press, so a release whose press began elsewhere fires no
     * tap.
     */
    var down: Boolean
        get() = downState.value
        set(value) { downState.value = value }

    /**
     * Set on the first auto-repeat, so a hold calls onLong once and its release fires no tap.
     */
    var longFired: Boolean
        get() = longFiredState.value
        set(value) { longFiredState.value = value }

    override fun invoke(e: KeyEvent): Boolean {
        val ev = e.nativeKeyEvent
        if (!enabled) return false
        val k = e.key
        if (k == Key.DirectionCenter || k == Key.Enter || k == Key.NumPadEnter) {
            when {
                e.type == KeyEventType.KeyDown -> {
                    // For a held key, repeatCount runs 0, 1, 2…: 0 sets down, 1 fires onLong, and
                    // 2 onward are skipped because longFired is already true.
                    if (ev.repeatCount == 0) down = true
                    if (ev.repeatCount >= 1 && !longFired) {
                        longFired = true
                        onLong()
                    }
                    return true
                }
                e.type == KeyEventType.KeyUp -> {
                    // A release after a long press only clears the flag;
                    // otherwise it's a tap.
                    if (longFired) longFired = false
                    else if (down) onShort()
                    down = false
                    return true
                }
            }
        }
        if (e.type == KeyEventType.KeyDown) {
            when {
                // With no marks, fallbackRight's Boolean decides consumption; with marks Right is
                // always consumed.
                k == Key.DirectionRight -> return if (!hasMarks) fallbackRight() else { onTop(); true }
                isHeld && k == Key.DirectionUp -> { onStep(-1); return true }
                isHeld && k == Key.DirectionDown -> { onStep(1); return true }
            }
        }
        return false
    }
}
