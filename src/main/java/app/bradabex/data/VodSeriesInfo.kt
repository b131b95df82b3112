package app.bradabex.data

/** Þáttaröð flett upp: kynningin og þættirnir, raðað eftir þáttaröðum. */
data class VodSeriesInfo(
    val name: String,
    val plot: String = "",
    val cover: String = "",
    val seasons: List<VodSeason> = emptyList(),
)
