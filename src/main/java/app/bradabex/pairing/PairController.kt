package app.bradabex.pairing

import app.bradabex.tr
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the pairing dialog: open a session, show the code, poll, and
 * hand the payload to the [Installer].
 */
class PairController(
    private val client: PairingClient,
    private val installer: Installer,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    /** Installs a delivered payload. */
    fun interface Installer {
        fun install(payload: PairPayload): InstallResult
    }

    private val _state = MutableStateFlow(PairState())
    val state: StateFlow<PairState> = _state.asStateFlow()

    /**
     * Runs the whole flow: (re)issues codes until one is claimed or the
     * coroutine is cancelled. A run of [MAX_FAILURES] failed polls ends
     * in an error; anything less is shown and retried.
     */
    suspend fun run() {
        _state.value = PairState(status = PairStatus.STARTING)
        // Opening runs on IO. A null result means the state is already ERROR.
        var session = withContext(Dispatchers.IO) { open() } ?: return
        show(session, message = null)
        var consecutiveFailures = 0
        while (true) {
            // Stops a cancelled run here even if the injected sleep does not suspend.
            coroutineContext.ensureActive()
            // Checked before polling, so a code past its local expiry is replaced without a
            // request.
            if (session.isExpired(clock())) {
                // The code timed out unclaimed: issue a new one in place.
                session = renew() ?: return
                consecutiveFailures = 0
                // Waits before the first poll of the new code, as after any other renewal.
                sleep(POLL_MS)
                continue
            }
            when (val result = withContext(Dispatchers.IO) { client.poll(session) }) {
                PairingClient.PollResult.Waiting -> {
                    consecutiveFailures = 0
                    sleep(POLL_MS)
                }
                is PairingClient.PollResult.Ready -> {
                    apply(result.payload)
                    return
                }
                PairingClient.PollResult.Expired -> {
                    session = renew() ?: return
                    consecutiveFailures = 0
                    sleep(POLL_MS)
                }
                PairingClient.PollResult.Forbidden -> {
                    fail(
                        tr(
                            "The site rejected the code — press “New code”",
                            "Vefurinn hafnaði kóðanum — ýttu á „Nýr kóði“",
                        )
                    )
                    return
                }
                is PairingClient.PollResult.Failed -> {
                    consecutiveFailures += 1
                    // Failures count only in an unbroken run, since any Waiting or renewal resets
                    // the counter. With MAX_FAILURES = 6 and RETRY_MS = 3000, the sixth failure in
                    // a row ends the flow after five 3 s backoffs, about 15 s plus the poll time.
                    if (consecutiveFailures >= MAX_FAILURES) {
                        fail(result.message)
                        return
                    }
                    // Keep showing the code while retrying.
                    _state.value = _state.value.copy(message = result.message)
                    sleep(RETRY_MS)
                }
            }
        }
    }

    /** Issues a code; on failure settles into the error state and null. */
    private fun open(): PairSession? {
        return when (val result = client.create(clock())) {
            is PairingClient.CreateResult.Ok -> result.session
            is PairingClient.CreateResult.Failed -> {
                fail(result.message)
                null
            }
        }
    }

    /** Issues a fresh code and shows it with the expiry note. */
    private suspend fun renew(): PairSession? {
        // On failure, open() has already set the ERROR state, so callers just return.
        val s = withContext(Dispatchers.IO) { open() } ?: return null
        show(s, EXPIRED_TEXT)
        return s
    }

    /** Shows the session's code as waiting, with an optional note. */
    private fun show(session: PairSession, message: String?) {
        _state.value = PairState(
            code = session.code,
            expiresAt = session.expiresAt,
            status = PairStatus.WAITING,
            message = message,
        )
    }

    private suspend fun apply(payload: PairPayload) {
        // Clears any retry note left over from failed polls.
        _state.value = _state.value.copy(status = PairStatus.APPLYING, message = null)
        val result = withContext(Dispatchers.IO) { installer.install(payload) }
        _state.value = _state.value.copy(
            status = if (result.ok) PairStatus.DONE else PairStatus.ERROR,
            message = result.error,
            installedCount = result.channels,
        )
    }

    private fun fail(message: String) {
        _state.value = _state.value.copy(status = PairStatus.ERROR, message = message)
    }

    companion object {
        /** Poll interval. */
        const val POLL_MS = 5_000L

        /** Backoff after a failed poll. */
        const val RETRY_MS = 3_000L

        /** Consecutive failed polls before giving up. */
        const val MAX_FAILURES = 6

        /**
         * A getter, so tr() runs on every read rather than once at class load.
         */
        val EXPIRED_TEXT get() = tr(
            "The code expired — here is a new one",
            "Kóðinn rann út — hér er nýr kóði",
        )
    }
}
