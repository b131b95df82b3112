package app.bradabex.data

/**
 * Parser and gate for the self-update manifest, a small JSON document describing the
 * newest APK. An update is offered when the manifest has a strictly higher versionCode.
 */
object AppUpdate {
    /** URL of the update manifest. */
    const val MANIFEST_URL = "https://updates.example/updates.json"

    /** Minimum interval between automatic checks: one day. */
    const val AUTO_INTERVAL_MS = 24 * 60 * 60 * 1000L

    /** Parse the manifest into an UpdateInfo; null on malformed input, a non-positive
     *  versionCode, a non-https download url or a malformed sha256 hash, so a bad manifest
     *  degrades to "no update" instead of a crash. */
    fun parse(text: String): UpdateInfo? {
        // Any exception thrown by Json.parse becomes null instead of propagating.
        val root = runCatching { Json.parse(text) }.getOrNull() ?: return null
        val android = Json.obj(Json.obj(root)["android"])
        val code = Json.long(android["versionCode"])
        val url = Json.str(android["url"])
        // Lowercased first, so an uppercase hex digest still passes the lowercase-only pattern.
        val sha = Json.str(android["sha256"]).lowercase()
        if (code <= 0 || !url.startsWith("https://") || !sha.matches(SHA256_RE)) return null
        // An empty versionName falls back to the code, e.g. versionCode 42 shows as "42".
        return UpdateInfo(code, Json.str(android["versionName"]).ifEmpty { code.toString() }, url, sha)
    }

    /** Update available iff the manifest's code is strictly greater than the running build's. */
    fun isNewer(info: UpdateInfo?, currentCode: Long): Boolean = info != null && info.versionCode > currentCode

    /** Daily gate for the automatic check: due when `now - lastCheck` >= 24h. */
    fun dueForAutoCheck(lastCheck: Long, now: Long): Boolean = now - lastCheck >= AUTO_INTERVAL_MS

    /**
     * Anchored: exactly 64 lowercase hex characters, nothing before or after.
     */
    private val SHA256_RE = Regex("^[0-9a-f]{64}$")
}
