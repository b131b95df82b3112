/*
 * Drives ChannelHealth's pure map functions with fixed clock values from t0, so every repeat
 * window and clean period is exact in milliseconds. Each call returns a new map or null, and later
 * calls take the earlier map as input.
 */
package app.bradabex.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChannelHealthTest {
    private val t0 = 1_000_000_000L

    @Test
    fun troubleMarksAChannelOncePerEpisodeAndFailuresOutrankStalls() {
        val stalled = ChannelHealth.trouble(emptyMap(), "RÚV", "slow", hard = false, now = t0)!!
        assertEquals(ChannelHealth.SHAKY, ChannelHealth.level(stalled["RÚV"]))
        // Another stall within a minute is the same episode; a failure still counts.
        assertNull(ChannelHealth.trouble(stalled, "RÚV", "slow", hard = false, now = t0 + 30_000))
        val failed = ChannelHealth.trouble(stalled, "RÚV", "HTTP 404", hard = true, now = t0 + 30_000)!!
        assertEquals(ChannelHealth.Entry(1, 1, t0 + 30_000, "HTTP 404"), failed["RÚV"])
        // Only 30 s after the failure, within REPEAT_MS, and the record already has a failure, so
        // this is a repeat.
        assertNull(ChannelHealth.trouble(failed, "RÚV", "HTTP 404", hard = true, now = t0 + 60_000))
        // 61 s after the last trouble passes REPEAT_MS, so hard rises from 1 to 2.
        assertEquals(2, ChannelHealth.trouble(failed, "RÚV", "HTTP 404", hard = true, now = t0 + 91_000)!!["RÚV"]!!.hard)
        assertEquals(ChannelHealth.FAILING, ChannelHealth.worst(listOf(0, ChannelHealth.level(failed["RÚV"]), ChannelHealth.level(null))))
        assertEquals(failed, ChannelHealth.decode(ChannelHealth.encode(failed)))
        assertEquals(emptyMap<String, ChannelHealth.Entry>(), ChannelHealth.decode("broken\nline\t1"))
    }

    @Test
    fun tenCleanMinutesClearAChannel() {
        val failed = ChannelHealth.trouble(emptyMap(), "CNN", "error", hard = true, now = t0)!!
        // 300 s of playback falls short of CLEAN_SEC, even though 700 s have passed.
        assertNull(ChannelHealth.clean(failed, "CNN", 300, t0 + 700_000))
        // 600 s of playback, but the trouble was only 500 s ago, under the 600 000 ms needed.
        assertNull(ChannelHealth.clean(failed, "CNN", 600, t0 + 500_000))
        assertNull(ChannelHealth.clean(failed, "BBC", 600, t0 + 700_000))
        // Both conditions hold, so the record is removed and the map is left empty.
        assertEquals(emptyMap<String, ChannelHealth.Entry>(), ChannelHealth.clean(failed, "CNN", 600, t0 + 700_000))
    }
}
