package app.bradabex.sync

/** What to do right now: set a rate, hold for some seconds, or run free. */
sealed interface Command {
    data class Rate(val rate: Float) : Command
    /**
     * Rate carries the rate itself; Hold carries its duration in seconds.
     */
    data class Hold(val sec: Double) : Command
    data object Free : Command
}
