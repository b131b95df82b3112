package app.bradabex.data

/** Útkoma þáttarans: EPG-tengillinn úr skjalinu og rásirnar. */
data class M3uPlaylist(val epgUrl: String = "", val channels: List<Channel> = emptyList())
