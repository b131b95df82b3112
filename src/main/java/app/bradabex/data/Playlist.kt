package app.bradabex.data

/**
 * Eitt skráð IPTV-albúm.
 *  - [url]: M3U/M3U8 tengill.
 *  - [epgUrl]: sérstakur XMLTV-tengill; ef hann er tómur er notaður sá
 *    sem skjalið sjálft tilgreinir.
 * Aðeins [id]/[name]/[url] eru skyldur; [epgUrl] er sjálfgefið tómt.
 */
data class Playlist(
    val id: String,
    val name: String,
    val url: String,
    val epgUrl: String = "",
)
