package app.bradabex.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

import app.bradabex.Lang
import app.bradabex.tr

import java.util.Locale

/**
 * Option labels follow the UI language, and tracks with no usable language tag fall back to their
 * name hint or a generic "Audio" label.
 */
object AudioTracks {

    fun keyOf(format: Format): String = Subtitles.keyOf(format)

    fun options(tracks: Tracks): List<AudioOption> = buildList {
        for (gi in tracks.groups.indices) {
            val group = tracks.groups[gi]
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (ti in 0 until group.length) {
                // Unsupported tracks are never offered, so every option can be applied as an
                // override.
                if (!group.isTrackSupported(ti)) continue
                val fmt = group.getTrackFormat(ti)
                add(AudioOption(keyOf(fmt), labelOf(fmt), group, ti))
            }
        }
    }

    /**
     * Falls back to the first option when none is selected; returns null only for an empty list.
     */
    fun current(opts: List<AudioOption>): AudioOption? = opts.firstOrNull { it.group.isTrackSelected(it.index) } ?: opts.firstOrNull()

    fun apply(player: Player, opt: AudioOption) {
        // Re-enables audio so the override takes effect, and replaces any earlier audio override.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setOverrideForType(TrackSelectionOverride(opt.group.mediaTrackGroup, opt.index))
            .build()
    }

    /**
     * Switches to the option whose key matches [pref], provided there is a
     * choice at all and that option isn't already the current one.
     */
    fun applyPreference(player: Player, opts: List<AudioOption>, pref: String) {
        if (opts.size < 2 || pref.isEmpty()) return
        val match = opts.firstOrNull { it.key == pref } ?: return
        // When nothing is selected, the first option counts as current, so a matching first option
        // is not re-applied.
        if (current(opts) == match) return
        apply(player, match)
    }

    private fun labelOf(format: Format): String {
        // A tag that isn't a real code (e.g. "und") tells the user nothing, so
        // such tracks fall back to their codec/name hint.
        val code = format.language?.takeUnless { it.isBlank() || it == "und" }
        // Localizes per the language picker: an Icelandic UI gets "Enska",
        // an English one "English".
        val locale = if (Lang.isIcelandic()) Locale.forLanguageTag("is") else Locale.ENGLISH
        // Without a display name for the code, the raw code is shown instead.
        val display = code?.let { c ->
            Locale.forLanguageTag(c).getDisplayLanguage(locale)
                .replaceFirstChar { it.titlecase(locale) }
                .ifBlank { c }
        }
        // The codec/name hint survives only when it adds something the language
        // doesn't say — otherwise "English · English · 5.1".
        val hint = format.label?.takeIf { it.isNotBlank() }?.takeUnless { it.equals(display, ignoreCase = true) }
        // The hint is added only beside a language name, so it never appears twice, e.g. "English
        // · Commentary · stereo".
        return listOfNotNull(display ?: hint ?: tr("Audio", "Hljóð"), if (display != null) hint else null, channels(format.channelCount))
            .joinToString(" · ")
    }

    private fun channels(count: Int): String? = when {
        // Zero or negative counts mean unknown, so no channel part is shown; unlisted counts read
        // as "3ch".
        count <= 0 -> null
        count == 1 -> "mono"
        count == 2 -> "stereo"
        count == 6 -> "5.1"
        count == 8 -> "7.1"
        else -> "${count}ch"
    }
}
