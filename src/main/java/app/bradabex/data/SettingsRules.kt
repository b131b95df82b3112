package app.bradabex.data

import app.bradabex.tr

/**
 * Pure (framework-free) rules behind the Settings rows: the stepped
 * value changes, with clamping/cycling, and their labels (resolved
 * via {@code tr()}).
 */
object SettingsRules {
    const val BUFFER_MIN = 2
    const val BUFFER_MAX = 120
    const val BUFFER_STEP = 5

    const val OFFSET_STEP = 30
    /** ±12 h, in minutes. */
    const val OFFSET_MAX = 12 * 60

    /** Refresh cadence choices, in hours. */
    val REFRESH_CHOICES = listOf(6, 12, 24, 72)

    fun stepBuffer(current: Int, delta: Int): Int =
        (current + delta).coerceIn(BUFFER_MIN, BUFFER_MAX)

    /** Offsets clamp to ±OFFSET_MAX min. */
    fun stepOffset(current: Int, delta: Int): Int =
        (current + delta).coerceIn(-OFFSET_MAX, OFFSET_MAX)

    /** Step through a fixed choice list, wrapping at either end. An
     * unknown current value starts from the first choice. */
    fun cycleChoice(choices: List<Int>, current: Int, delta: Int): Int {
        // An empty list has no index to wrap to, and mod by zero would throw, so the value passes
        // through unchanged.
        if (choices.isEmpty()) return current
        val idx = choices.indexOf(current).takeIf { it >= 0 } ?: 0
        // `mod` keeps the index non-negative for negative deltas. With index 0, delta -1 and size
        // 4 it gives 3 (the last choice), where `%` would give -1.
        val next = (idx + delta).mod(choices.size)
        return choices[next]
    }

    fun bufferLabel(sec: Int) = tr("$sec s", "$sec sek")

    fun offsetLabel(min: Int) = when {
        min == 0 -> tr("0 min", "0 mín")
        min > 0 -> tr("+$min min", "+$min mín")
        else -> tr("$min min", "$min mín")
    }

    fun refreshLabel(hours: Int) = when (hours) {
        24 -> tr("daily", "sólarhring")
        72 -> tr("3 days", "3 dagar")
        else -> tr("$hours h", "$hours klst")
    }
}
