package app.bradabex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The UI language: "is" is Icelandic, anything else English. MainActivity sets it from
 * SettingsStore. It is Compose state, so a change redraws every text read through [tr].
 */
object Lang {
    var code: String by mutableStateOf("")

    fun isIcelandic(): Boolean = code == "is"
}

/** The text in the UI language: [isl] for Icelandic, otherwise [en]. */
fun tr(en: String, isl: String): String = if (Lang.isIcelandic()) isl else en
