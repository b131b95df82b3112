package app.bradabex.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GuideTest {
    private val a = Programme(0, 100, "A", "")
    private val b = Programme(100, 200, "B", "")
    private val c = Programme(300, 400, "C", "")

    @Test
    fun nowNextFindsTheAiringProgrammeAndTheOneAfter() {
        val list = listOf(a, b, c)
        assertEquals(ChannelMatcher.NowNext(b, c), ChannelMatcher.nowNext(list, 150))
        // In a gap nothing airs now, and before the first start only next is known.
        assertEquals(ChannelMatcher.NowNext(null, c), ChannelMatcher.nowNext(list, 250))
        assertEquals(ChannelMatcher.NowNext(null, a), ChannelMatcher.nowNext(list, -5))
        // The offset moves the query time back.
        assertEquals(ChannelMatcher.NowNext(a, b), ChannelMatcher.nowNext(list, 150, offsetMs = 100))
        // A row's progress bar runs on the same offset as its now line: half of A, not all of it.
        val row = HomeModel.rows(listOf(Channel("A", "u")), mapOf("x" to list), listOf("x"), 150, offsetMs = 100).single()
        assertEquals(0.5f, HomeModel.progress(row.now, 150, row.offsetMs))
    }

    @Test
    fun xmltvKeepsWantedChannelsInTheWindowAndMatchesByIdOrName() {
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="ruv.is"><display-name>RÚV</display-name></channel>
              <channel id="s2"><display-name>Stöð 2 HD</display-name></channel>
              <channel id="other"><display-name>Other</display-name></channel>
              <programme start="20240101130000 +0100" stop="20240101130000 +0000" channel="ruv.is"><title>Fréttir</title></programme>
              <programme start="20240101110000 +0000" stop="20240101120000 +0000" channel="ruv.is"><title>Morgunn</title></programme>
              <programme start="20240105110000 +0000" stop="20240105120000 +0000" channel="ruv.is"><title>Later</title></programme>
              <programme start="20240101120000 +0000" channel="s2"><title>Ísland í dag</title><desc>Um daginn</desc></programme>
              <programme start="20240101120000 +0000" stop="20240101130000 +0000" channel="other"><title>No</title></programme>
            </tv>"""
        val noon = XmltvParser.parseXmltvTime("20240101120000")
        val channels = listOf(Channel("RÚV", "u", tvgId = "RUV.is"), Channel("Stöð 2", "u"))
        val wanted = ChannelMatcher.wanted(channels)
        val result = XmltvParser.parse(xml, wanted.ids, wanted.names, wanted.loose, noon)

        assertEquals(setOf("ruv.is", "s2"), result.programmes.keys)
        // "+0100" is an hour ahead of UTC, so 13:00 there starts at noon; sorted by start.
        assertEquals(listOf("Morgunn", "Fréttir"), result.programmes.getValue("ruv.is").map { it.title })
        assertEquals(noon, result.programmes.getValue("ruv.is")[1].start)
        // A missing stop lasts an hour.
        val s2 = result.programmes.getValue("s2").single()
        assertEquals(noon + 3_600_000, s2.stop)
        assertEquals("Um daginn", s2.desc)
        assertEquals(listOf("ruv.is", "s2"), ChannelMatcher.buildChanMap(channels, result))
        assertNull(ChannelMatcher.channelNowNext(listOf(null), result.programmes, 0, noon).now)
    }
}
