package app.bradabex.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import app.bradabex.Lang
import app.bradabex.tr
import java.util.Locale

/** A subtitle choice: a text track, or none when [group] is null. */
data class SubOption(val key: String, val label: String, val group: Tracks.Group? = null, val index: Int = 0)

/** The subtitle tracks of a stream, offered after "Off", and switching between them. */
object Subtitles {
    const val OFF = "off"

    /** A track's identity across streams, to remember a choice: language, label and type. */
    fun keyOf(format: Format): String =
        listOf(format.language.orEmpty(), format.label.orEmpty(), format.sampleMimeType.orEmpty()).joinToString("|")

    /** "Off", then every supported text track; empty when the stream has none. */
    fun options(tracks: Tracks): List<SubOption> {
        val found = buildList {
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_TEXT) continue
                for (i in 0 until group.length) {
                    if (!group.isTrackSupported(i)) continue
                    val fmt = group.getTrackFormat(i)
                    add(SubOption(keyOf(fmt), labelOf(fmt, size + 1), group, i))
                }
            }
        }
        return if (found.isEmpty()) found else listOf(SubOption(OFF, tr("Off", "Af"))) + found
    }

    fun apply(player: Player, opt: SubOption) {
        val group = opt.group
        val params = player.trackSelectionParameters.buildUpon()
        player.trackSelectionParameters = if (group == null) {
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        } else {
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, opt.index))
                .build()
        }
    }

    /** The language in the UI language, else the track's own label, else "Subtitles N". */
    private fun labelOf(format: Format, n: Int): String {
        val locale = if (Lang.isIcelandic()) Locale.forLanguageTag("is") else Locale.ENGLISH
        val language = format.language?.takeUnless { it.isBlank() || it == "und" }?.let { c ->
            Locale.forLanguageTag(c).getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }.ifBlank { c }
        }
        return language ?: format.label?.takeIf { it.isNotBlank() } ?: tr("Subtitles $n", "Texti $n")
    }
}
