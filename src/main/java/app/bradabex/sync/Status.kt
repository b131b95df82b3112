package app.bradabex.sync

import app.bradabex.data.Json
import java.util.Locale

/**
 * The per-peer status this client broadcasts, and the shape a received peer message decodes to.
 * A [bye] status carries only the [id].
 */
data class Status(
    val id: String,
    val name: String = "Gestur",
    val channel: String = "",
    val key: String = "",
    val cat: Long = 0L,
    val kind: String? = null,
    val t: Double? = null,
    val w: Long = 0L,
    val playing: Boolean = false,
    val bank: Long = 0L,
    val bm: Int = 0,
    val bye: Boolean = false,
    /** The chip label of the variant playing; "" when none. */
    val variant: String = "",
) {
    /** Encode as a JSON object; [kind] and [t] are only written when both are set. */
    fun toJson(): String {
        val parts = ArrayList<String>(12)
        parts.add("\"id\":${quote(id)}")
        // A bye message holds only the id and the bye flag. Every other field is left out.
        if (bye) { parts.add("\"bye\":true"); return "{${parts.joinToString(",")}}" }
        parts.add("\"n\":${quote(name)}")
        parts.add("\"ch\":${quote(channel)}")
        parts.add("\"ck\":${quote(key)}")
        if (variant.isNotEmpty()) parts.add("\"cv\":${quote(variant)}")
        parts.add("\"cat\":$cat")
        // Kind and t are sent as a pair. If either is null, both are left out.
        if (kind != null && t != null) {
            parts.add("\"k\":${quote(kind)}")
            parts.add("\"t\":${Json.numText(t)}")
        }
        parts.add("\"w\":$w")
        parts.add("\"p\":${if (playing) "true" else "false"}")
        parts.add("\"bank\":$bank")
        parts.add("\"bm\":$bm")
        return "{${parts.joinToString(",")}}"
    }

    companion object {
        /** Decode a received status. null = not a JSON object or no id. */
        fun parse(text: String): Status? {
            // Malformed text, or JSON that is not an object, returns null instead of throwing.
            val o = runCatching { Json.parse(text) }.getOrNull() as? Map<*, *> ?: return null
            val id = Json.str(o["id"])
            if (id.isEmpty()) return null
            return Status(
                id = id,
                name = Json.str(o["n"]).ifEmpty { "Gestur" },
                channel = Json.str(o["ch"]),
                key = Json.str(o["ck"]),
                variant = Json.str(o["cv"]),
                cat = Json.long(o["cat"]),
                kind = Json.str(o["k"]).ifEmpty { null },
                t = Json.num(o["t"]),
                w = Json.long(o["w"]),
                playing = Json.bool(o["p"]),
                bank = Json.long(o["bank"]),
                bm = Json.long(o["bm"]).toInt(),
                bye = Json.bool(o["bye"]),
            )
        }

        /** A JSON string literal (control chars → \uXXXX). */
        private fun quote(s: String): String {
            val sb = StringBuilder(s.length + 2).append('"')
            for (c in s) when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c.code < 0x20 -> sb.append("\\u%04x".format(Locale.US, c.code))
                else -> sb.append(c)
            }
            return sb.append('"').toString()
        }
    }
}
