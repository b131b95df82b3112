package app.bradabex.ui

import app.bradabex.tr

/** The nav drawer's sections, in the order it shows them. */
enum class Section(val icon: String) {
    TV("📺"),
    MOVIES("🎬"),
    SERIES("🎞️"),
    SEARCH("🔍"),
    SETTINGS("⚙️");

    val label: String
        get() = when (this) {
            TV -> tr("TV", "Sjónvarp")
            MOVIES -> tr("Movies", "Myndir")
            SERIES -> tr("Series", "Þættir")
            SEARCH -> tr("Search", "Leit")
            SETTINGS -> tr("Settings", "Stillingar")
        }
}
