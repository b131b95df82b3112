package app.bradabex.data

/** Ein þáttaröð og þættir hennar. [season] er texti, ekki tala. */
data class VodSeason(
    val season: String,
    val episodes: List<VodEpisode>,
)
