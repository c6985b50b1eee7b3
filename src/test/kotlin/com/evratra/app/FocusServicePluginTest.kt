package com.evratra.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusServicePluginTest {
    private fun data(reply: String?) = Regex("\"data\":(\\{.*?\\})").find(reply!!)?.groupValues?.get(1)

    @Test
    fun appStartsWithFocusServiceOnItsBridge() {
        val phone = Phone()
        assertNotNull(phone.activity.bridge.getPlugin("FocusService"))
        assertEquals("""{"exempt":false}""", data(phone.call("isBatteryExempt")))
    }
}
