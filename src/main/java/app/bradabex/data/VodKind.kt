package app.bradabex.data

/** The two on-demand catalogues. */
enum class VodKind { MOVIES, SERIES }
