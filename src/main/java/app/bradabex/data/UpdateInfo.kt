package app.bradabex.data

/** A build offered by the update manifest: its version, where the APK lies, and its SHA-256. */
data class UpdateInfo(val versionCode: Long, val versionName: String, val url: String, val sha256: String)
