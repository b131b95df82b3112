package app.bradabex.data

import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsRulesTest {
    @Test
    fun stepsClampAndChoicesWrap() {
        assertEquals(120, SettingsRules.stepBuffer(118, SettingsRules.BUFFER_STEP))
        assertEquals(2, SettingsRules.stepBuffer(3, -SettingsRules.BUFFER_STEP))
        assertEquals(720, SettingsRules.stepOffset(700, SettingsRules.OFFSET_STEP))
        assertEquals(-720, SettingsRules.stepOffset(-700, -SettingsRules.OFFSET_STEP))
        val choices = SettingsRules.REFRESH_CHOICES
        assertEquals(6, SettingsRules.cycleChoice(choices, 72, 1))
        assertEquals(72, SettingsRules.cycleChoice(choices, 6, -1))
        // An unknown value starts from the first choice.
        assertEquals(12, SettingsRules.cycleChoice(choices, 5, 1))
    }

    @Test
    fun labelsSignTheOffset() {
        assertEquals("+30 min", SettingsRules.offsetLabel(30))
        assertEquals("-30 min", SettingsRules.offsetLabel(-30))
        assertEquals("daily", SettingsRules.refreshLabel(24))
    }
}
