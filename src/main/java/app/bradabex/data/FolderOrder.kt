package app.bradabex.data

import app.bradabex.tr
import java.text.Collator
import java.util.Locale

/**
 * Uppröðun sjónvarpsrása í heimaskjánum: A–Z / RÖÐ ÞJÓNUSTU
 * (eins og veitandinn sendi) / MÍN RÖÐ (notandinn færir raðirnar).
 */
object FolderOrder {

    const val AZ = "az"
    const val PROVIDER = "provider"
    const val CUSTOM = "custom"

    val MODES = listOf(AZ, PROVIDER, CUSTOM)

    // Íslenska fremst: Á/Æ/Ð/Þ/Ö skv. íslensku raðkerfi (ekki Java-ensku).
    private val isCollator: Collator = Collator.getInstance(Locale.forLanguageTag("is")).apply {
        strength = Collator.SECONDARY  // greinir ekki á milli hástafa og lágstafa
    }

    /** Stöðug röð: jafnar raðir eru áfram í sömu röð (A, A, A) — engin hreyfing. */
    fun arrange(rows: List<HomeModel.RowView>, mode: String, order: List<String>): List<HomeModel.RowView> {
        // Röðin eins og veitandinn sendi: eftir fyrstu stöð raðarinnar, annars aðalstöð hennar.
        val byProvider = rows.sortedBy { it.row.variants.firstOrNull() ?: it.row.primary }
        // Any mode other than PROVIDER or CUSTOM, including unknown strings, sorts A–Z.
        return when (mode) {
            PROVIDER -> byProvider
            // Eigin röðin: sú sem notandinn færði raðirnar í; óþekktar raðir koma á eftir,
            // í röð veitandans.
            CUSTOM -> {
                // Fyrsta sæti nafns gildir ef það kemur oftar en einu sinni fyrir.
                val rank = HashMap<String, Int>(order.size shl 1)
                order.forEachIndexed { i, name -> rank.putIfAbsent(name, i) }
                // Rows missing from order rank as 1_000_000 plus their provider position, so they
                // sort after every ranked row and keep provider order among themselves.
                byProvider.withIndex()
                    .sortedBy { rank[it.value.name] ?: (1_000_000 + it.index) }
                    .map { it.value }
            }
            // Stafrófsröð sjálfgefið.
            else -> {
                val keys = rows.associateWith { ChannelRows.sortKey(it.name) }
                rows.withIndex()
                    .sortedWith { a, b ->
                        val c = isCollator.compare(
                            keys.getValue(a.value),
                            keys.getValue(b.value),
                        )
                        // Equal collation keys fall back to input position. With SECONDARY
                        // strength "a" and "A" compare equal, so their incoming order is kept.
                        if (c != 0) c else a.index.compareTo(b.index)
                    }
                    .map { it.value }
            }
        }
    }

    /** Næsti háttur við hringingu: A–Z → Röð þjónustu → Mín röð → …. */
    fun next(mode: String): String {
        // An unknown mode gives index -1, which is raised to 0, so the next mode is PROVIDER.
        // CUSTOM (index 2) wraps to AZ because (2 + 1) % 3 = 0.
        val i = MODES.indexOf(mode).coerceAtLeast(0)
        return MODES[(i + 1) % MODES.size]
    }

    fun label(mode: String): String = when (mode) {
        AZ -> tr("A–Z", "A–Ö")
        PROVIDER -> tr("Provider order", "Röð þjónustu")
        else -> tr("My order", "Mín röð")
    }

    /**
     * Full sérsniðin röð fyrir allar rásir veitandans: þær rásir úr [custom] sem veitandinn
     * hefur eru fremst (í sinni röð), allar aðrar í röð veitandans á eftir.
     */
    fun withCustom(provider: List<String>, custom: List<String>): List<String> {
        if (custom.isEmpty()) return provider
        val inProvider = provider.toSet()
        val kept = custom.filter { it in inProvider }
        val keptSet = kept.toSet()
        return kept + provider.filter { it !in keptSet }
    }

    /** Færir rás um eitt sæti upp (−1) eða niður (+1) í röðinni. */
    fun step(shown: List<String>, name: String, dir: Int): List<String> {
        val from = shown.indexOf(name)
        val to = from + dir
        // An unknown name or a step past either end returns the same list unchanged.
        if (from < 0 || to < 0 || to >= shown.size) return shown
        val next = shown.toMutableList()
        val tmp = next[from]; next[from] = next[to]; next[to] = tmp
        return next
    }

    /** Færir merktar rásir fremst; báðir hlutar halda innbyrðis röð sinni. */
    fun toTop(shown: List<String>, marked: Set<String>): List<String> {
        val pinned = shown.filter { it in marked }
        val rest = shown.filter { it !in marked }
        return pinned + rest
    }

    /**
     * Færir rás úr sæti [from] í sæti [to].
     * Skilar nýrri röð (nöfn allra sæta); ógild sæti skila núverandi röð óbreyttri.
     */
    fun move(shown: List<HomeModel.RowView>, from: Int, to: Int): List<String> {
        val names = shown.map { it.name }.toMutableList()
        if (from !in names.indices || to !in names.indices || from == to) return names
        // to is the index in the resulting list. For [a, b, c] with from = 0 and to = 2, removing
        // gives [b, c] and inserting gives [b, c, a].
        val item = names.removeAt(from)
        names.add(to, item)
        return names
    }
}
