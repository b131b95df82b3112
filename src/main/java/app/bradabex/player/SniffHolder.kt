package app.bradabex.player

import app.bradabex.sync.TsSniffer

/** Holds the current [TsSniffer] and the last PCR base it reported, guarded by a lock. */
class SniffHolder {
    private var current: TsSniffer? = null
    private var lastBase: Double? = null
    private val lock = Any()

    /**
     * Leaves lastBase intact, so base() still answers until the new sniffer reports one.
     */
    fun begin(sniffer: TsSniffer) = synchronized(lock) { current = sniffer }

    /** Current PCR base offset: live if observed, else the last one seen this session;
     *  null when never observed. */
    fun base(): Double? = synchronized(lock) {
        // Keeps the last seen value so callers still get a base when the current sniffer has none
        // yet.
        current?.base()?.also { lastBase = it }
        lastBase
    }

    fun reset() = synchronized(lock) {
        current = null
        lastBase = null
    }
}
