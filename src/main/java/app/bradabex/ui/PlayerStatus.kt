/*
 * Playback states for the player screen, set by PlayerListener's callbacks.
 */
package app.bradabex.ui

/**
 * Buffering never overwrites Failed, and only Playing falls to Paused.
 */
internal enum class PlayerStatus { Connecting, Reconnecting, Playing, Paused, Buffering, Ended, Failed }
