package app.bradabex.data

/**
 * Notanleg villa við að hlaða albúmi. Skilaboðin eru stutt og á íslensku.
 */
class PlaylistException(message: String) : Exception(message)
