/*
 * Offers and installs newer builds of the running app. check fetches the manifest text on the IO
 * dispatcher, records the check time in shared preferences, parses the text with AppUpdate and
 * compares it with the installed version code. install only works after a check has put a build in
 * available. It downloads that build to the cache, compares its lowercase hex SHA-256 with the
 * manifest's value, and writes the file into a PackageInstaller session. A broadcast receiver
 * (Confirm) and a session callback (Finished) are registered before the commit and removed
 * together when that session finishes. Every path publishes its progress by replacing the one
 * shared UpdateUi state.
 */
package app.bradabex.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import app.bradabex.data.AppUpdate
import app.bradabex.data.HttpTransport
import app.bradabex.data.PlaylistRepository
import app.bradabex.data.UpdateInfo
import app.bradabex.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** What the update row shows: the build on offer, whether a check or an install runs, and a note. */
data class UpdateUi(
    val available: UpdateInfo? = null,
    val checking: Boolean = false,
    val installing: Boolean = false,
    val message: String? = null,
)

/**
 * Self-update: [check] reads the manifest (AppUpdate.MANIFEST_URL, or the Java system property
 * bradabex.update.url) and offers a build newer than the running one; [install] downloads it,
 * checks its SHA-256 and hands it to Android's package installer.
 */
class Updater(
    private val context: Context,
    private val transport: PlaylistRepository.Transport = HttpTransport(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val prefs = context.applicationContext.getSharedPreferences("bradabex-update", Context.MODE_PRIVATE)
    // Read once, when the Updater is built, so setting the property later has no effect on this
    // instance.
    private val manifestUrl = System.getProperty("bradabex.update.url") ?: AppUpdate.MANIFEST_URL
    // The one state that check, install, handToInstaller and Finished all write to; several of
    // them replace it whole instead of copying it.
    private val _ui = MutableStateFlow(UpdateUi())
    val ui: StateFlow<UpdateUi> = _ui.asStateFlow()

    /** A [manual] check always runs and says what it found; the quiet one runs at most daily. */
    suspend fun check(manual: Boolean) {
        val now = clock()
        // A quiet check that is not due returns before touching the UI. On the first run the
        // stored time reads as 0.
        if (!manual && !AppUpdate.dueForAutoCheck(prefs.getLong(KEY_LAST_CHECK, 0L), now)) return
        _ui.value = _ui.value.copy(checking = true, message = null)
        // runCatching turns a failed fetch into a Result, so the check still records its time and
        // clears checking below instead of throwing.
        val text = withContext(Dispatchers.IO) {
            runCatching { String(transport.get(manifestUrl, USER_AGENT, TIMEOUT_MS), Charsets.UTF_8) }
        }
        // The time is stored even when the fetch failed, so a failed quiet check waits for the
        // next due time like a successful one.
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
        // Both a failed fetch and a manifest that AppUpdate cannot parse give null here. The
        // info!! below relies on isNewer returning true only for non-null info.
        val info = text.getOrNull()?.let { AppUpdate.parse(it) }
        val newer = AppUpdate.isNewer(info, currentCode())
        // A new value rather than a copy, so checking and installing go back to false and any
        // earlier offer is dropped unless this manifest is newer.
        _ui.value = UpdateUi(
            available = info.takeIf { newer },
            message = when {
                // The branches are tried in order. A newer build is announced even by a quiet
                // check. A quiet check that finds nothing, or fails, shows no note. Only a manual
                // failure shows the exception's message.
                newer -> tr("Version ${info!!.versionName} is available", "Útgáfa ${info.versionName} er komin")
                !manual -> null
                text.isFailure -> tr("Couldn't check for updates: ${text.exceptionOrNull()?.message}",
                    "Gat ekki athugað með uppfærslur: ${text.exceptionOrNull()?.message}")
                else -> tr("This is the newest version", "Þetta er nýjasta útgáfan")
            },
        )
    }

    /** Downloads the offered APK; a wrong SHA-256 or a failed download installs nothing. */
    suspend fun install() {
        // With no offer from an earlier check, install does nothing.
        val info = _ui.value.available ?: return
        _ui.value = _ui.value.copy(installing = true, message = tr("Downloading the update…", "Sæki uppfærsluna…"))
        val error = withContext(Dispatchers.IO) {
            // A fixed name, so each download overwrites the last one. After a good hand-off the
            // file is left in the cache.
            val file = File(context.cacheDir, "update.apk")
            try {
                transport.getTo(info.url, USER_AGENT, DOWNLOAD_TIMEOUT_MS, file)
                // sha256 gives lowercase hex and the comparison is exact, so the manifest must
                // give the digest in lowercase. The same digest in uppercase counts as a mismatch.
                if (sha256(file) != info.sha256) {
                    file.delete()
                    tr("The download is not the update that was offered (wrong SHA-256)",
                        "Niðurhalið er ekki uppfærslan sem var í boði (rangt SHA-256)")
                } else {
                    handToInstaller(file)
                    null
                }
            } catch (e: IOException) {
                file.delete()
                tr("The download failed: ${e.message}", "Niðurhalið mistókst: ${e.message}")
            }
        }
        // On success there is no message here, because handToInstaller has already set the confirm
        // note and Finished reports the outcome.
        if (error != null) _ui.value = _ui.value.copy(installing = false, message = error)
    }

    private fun handToInstaller(file: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(file.length())
        val id = installer.createSession(params)
        val confirm = Confirm()
        // Registered before the commit so the installer's pending-user-action broadcast has a
        // receiver. The receiver is not exported.
        ContextCompat.registerReceiver(context.applicationContext, confirm, IntentFilter(ACTION_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The callback hears about every session of this installer, on the main thread, so
        // Finished filters by id.
        installer.registerSessionCallback(Finished(id, confirm), Handler(Looper.getMainLooper()))
        installer.openSession(id).use { session ->
            session.openWrite("base.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to the installer before the session is committed.
                session.fsync(out)
            }
            // Shown before the commit, so the installer's answer comes after it.
            _ui.value = _ui.value.copy(installing = false,
                message = tr("Confirm the install on the screen", "Staðfestu uppsetninguna á skjánum"))
            // The explicit package keeps the result broadcast inside this app, where only Confirm
            // listens for ACTION_RESULT.
            val result = Intent(ACTION_RESULT).setPackage(context.packageName)
            // The session id as request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add the status extras that Confirm reads.
            session.commit(PendingIntent.getBroadcast(context, id, result,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
        }
    }

    /** The installer asks the user to confirm the install: its screen is shown. */
    private class Confirm : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Every other status is ignored here; success or failure arrives through Finished.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
            // NEW_TASK is needed because c can be the application context, which has no task of
            // its own.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    /** How the install of session [id] ended. */
    private inner class Finished(private val id: Int, private val confirm: Confirm) : PackageInstaller.SessionCallback() {
        override fun onCreated(sessionId: Int) {}
        override fun onBadgingChanged(sessionId: Int) {}
        override fun onActiveChanged(sessionId: Int, active: Boolean) {}
        override fun onProgressChanged(sessionId: Int, progress: Float) {}
        override fun onFinished(sessionId: Int, success: Boolean) {
            if (sessionId != id) return
            // Success replaces the state, which clears the offer. Failure keeps the offer, so
            // install can be tried again.
            _ui.value = if (success) UpdateUi(message = tr("The update is installed", "Uppfærslan er komin inn"))
                else _ui.value.copy(message = tr("The install failed", "Uppsetningin mistókst"))
            context.packageManager.packageInstaller.unregisterSessionCallback(this)
            context.applicationContext.unregisterReceiver(confirm)
        }
    }

    // The installed package's version code as a Long, which isNewer compares with the manifest's.
    private fun currentCode(): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte, including negative bytes: -1 gives "ff" and 10 gives
        // "0a". The 32 digest bytes give 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val KEY_LAST_CHECK = "lastCheck"
        const val ACTION_RESULT = "app.bradabex.UPDATE_RESULT"
        const val USER_AGENT = "Bradabex"
        /**
         * Timeouts are in milliseconds: 20 seconds for the manifest and 10 minutes for the APK.
         */
        const val TIMEOUT_MS = 20_000
        const val DOWNLOAD_TIMEOUT_MS = 600_000
    }
}
