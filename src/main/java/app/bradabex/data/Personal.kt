package app.bradabex.data

import app.bradabex.tr

/**
 * Personal data: favourites and recently watched channels, kept as groups with fixed
 * stored names.
 */
object Personal {
    /** Stored as-is; displayed localized (in English, Uppáhalds is "Favourites"). */
    const val FAV = "⭐ Uppáhalds"

    const val RECENT = "🕘 Nýlegt"

    /**
     * Recent list keeps at most 40 keys.
     */
    const val RECENT_MAX = 40

    /** Display name for a group: the fixed personal keys are localized, others shown as-is. */
    fun shown(name: String): String = when (name) {
        // Only the display text changes; the stored key stays the constant.
        FAV -> tr("⭐ Favourites", "⭐ Uppáhalds")
        RECENT -> tr("🕘 Recent", "🕘 Nýlegt")
        else -> name
    }

    /** Adds [key] if it's missing, otherwise removes it. */
    fun toggle(list: List<String>, key: String): List<String> =
        if (key in list) list - key else list + key

    /**
     * A channel joins the top of recent watches; at most [max] remembered, and re-watching
     * a channel moves it to the top (not a duplicate).
     */
    fun touch(list: List<String>, key: String, max: Int = RECENT_MAX): List<String> =
        (listOf(key) + list.filter { it != key }).take(max)

    /**
     * Finds the items for a list of keys, in the list's order. Keys whose item is gone are
     * dropped; when several items share a key, the first one wins.
     */
    fun <T> pick(keys: List<String>, items: List<T>, keyOf: (T) -> String): List<T> {
        // Sized at twice the item count so filling the map needs no rehash.
        val byKey = HashMap<String, T>(items.size * 2)
        items.forEach { byKey.putIfAbsent(keyOf(it), it) }
        // A key repeated in keys yields its item repeated.
        return keys.mapNotNull { byKey[it] }
    }

    /**
     * Top groups fixed in the given order; the rest of the groups follow in their original
     * order.
     */
    fun reorder(all: List<String>, shown: List<String>): List<String> {
        val shownSet = shown.toSet()
        // Entries of shown are kept even if absent from all, and their duplicates stay.
        return shown + all.filter { it !in shownSet }
    }
}
