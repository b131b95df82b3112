package app.bradabex.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class XtreamTest {
    @Test
    fun fromUrlSplitsAnXtreamLinkAndRefusesOthers() {
        assertEquals(
            XtreamCreds("http://tv.example:8080", "anna", "p&q"),
            Xtream.fromUrl(" http://tv.example:8080/get.php?username=anna&password=p%26q&type=m3u_plus "),
        )
        // A path prefix stays part of the server.
        assertEquals("https://h.example/xc", Xtream.fromUrl("https://h.example/xc/player_api.php?username=a&password=b")?.server)
        assertNull(Xtream.fromUrl("http://h.example/list.m3u?username=a&password=b"))
        assertNull(Xtream.fromUrl("http://h.example/get.php?username=a"))
    }

    @Test
    fun credsBuildTheProviderUrls() {
        val creds = XtreamCreds("tv.example/", "a b", "p")
        assertEquals("http://tv.example/player_api.php?username=a%20b&password=p&action=get_series_info&series_id=7",
            creds.apiUrl("get_series_info", "series_id=7"))
        assertEquals("http://tv.example/movie/a%20b/p/42.mp4", creds.movieUrl("42"))
    }
}
