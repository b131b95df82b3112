package app.bradabex.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test
    fun nestedValuesReadLeniently() {
        val root = Json.obj(Json.parse(""" { "a": [1, 2.5, {"b": "x\"y\u00e9\n"}], "t": true, "n": null, "id": "42", "e": -1.5e3 } """))
        val a = Json.list(root["a"])
        assertEquals("1", Json.str(a[0]))
        assertEquals(2.5, Json.num(a[1]))
        assertEquals("x\"yé\n", Json.str(Json.obj(a[2])["b"]))
        assertEquals(true, Json.bool(root["t"]))
        assertEquals("", Json.str(root["n"]))
        assertEquals(42L, Json.long(root["id"]))
        assertEquals(-1500L, Json.long(root["e"]))
        assertEquals(emptyMap<String, Any?>(), Json.obj(root["a"]))
        assertEquals("7.1", Json.numText(7.1))
    }

    @Test
    fun malformedTextThrows() {
        for (text in listOf("""{"a":1,}""", "[1 2]", """{"a":"open""", "", "tru", """{"a":1} x"""))
            assertThrows(text, JsonException::class.java) { Json.parse(text) }
    }
}
