/*
 * If the press state holds a PressInteraction, sends PressUp when isPressed is true or PressDown
 * otherwise, wrapping that press, to the optional interaction source, then sets the state to null;
 * with nothing stored it does nothing.
 */
package unnamed

class PressInteractionEffect(
    val pressState: androidx.compose.runtime.v,
    val isPressed: Boolean,
    val interactionSource: androidx.compose.foundation.interaction.d?
) {
    suspend fun invokeSuspend() {
        val press = pressState.value as PressInteraction? ?: return
        val interaction = if (isPressed) PressUp(press) else PressDown(press)
        interactionSource?.a(interaction)
        pressState.value = null
    }
}
