package app.bradabex

/** The UI language: "is" is Icelandic, anything else English. MainActivity sets it from SettingsStore. */
object Lang {
    var code: String = ""

    fun isIcelandic(): Boolean = code == "is"
}

/** The text in the UI language: [isl] for Icelandic, otherwise [en]. */
fun tr(en: String, isl: String): String = if (Lang.isIcelandic()) isl else en
