package app.bradabex.ui

import app.bradabex.data.VodSeriesInfo

// Async state for the series info fetch.
data class SeriesState(
    val loading: Boolean = false,
    val info: VodSeriesInfo? = null,
    val error: String? = null,
)
