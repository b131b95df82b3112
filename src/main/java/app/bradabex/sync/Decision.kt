package app.bradabex.sync

/** A command + a one-line action string. */
data class Decision(val command: Command, val action: String = "")
