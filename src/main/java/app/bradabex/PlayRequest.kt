package app.bradabex

/** A title, subtitle and media URL to play. */
data class PlayRequest(val title: String, val subtitle: String, val url: String)
