/*
 * Checks each FocusService bridge call through Phone: replies arrive as JSON text matched by
 * substring, system state is set and read through Robolectric's PowerManager and
 * NotificationManager shadows, and the system screens the plugin opens are read from lastScreen.
 * Do Not Disturb state the plugin keeps across runs lives in the "focus_dnd" preferences. Most
 * tests build their Phone first; the last seeds the system and those preferences before building
 * it, because the restore it checks happens while MainActivity starts.
 */
package com.evratra.app

import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FocusServicePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Holds dndActive and priorFilter, the interruption filter to restore when focus DND ends.
     */
    private val dndPrefs = app.getSharedPreferences("focus_dnd", Context.MODE_PRIVATE)

    /**
     * The failure message shows the whole reply; a null reply fails through the !! instead.
     */
    private fun assertReply(expected: String, reply: String?) = assertTrue("$reply", reply!!.contains(expected))

    @Test
    fun appStartsWithFocusServiceOnItsBridge() {
        val phone = Phone()
        assertNotNull(phone.activity.bridge.getPlugin("FocusService"))
        // On a fresh phone, battery exemption reads false.
        assertReply(""""data":{"exempt":false}""", phone.call("isBatteryExempt"))
    }

    @Test
    fun requestNotificationsResolvesTheDialogsAnswer() {
        val phone = Phone()
        // Null means the call waits on the permission dialog; answer delivers the result, and the
        // reply then lands last in replies.
        assertNull(phone.call("requestNotifications"))
        phone.answer(false)
        // A denial resolves with success true and granted false, not as an error.
        assertReply(""""success":true,"data":{"granted":false}""", phone.replies.last())
        assertNull(phone.call("requestNotifications"))
        phone.answer(true)
        assertReply(""""data":{"granted":true}""", phone.replies.last())
    }

    @Test
    fun isBatteryExemptFollowsTheSystem() {
        val phone = Phone()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertReply(""""data":{"exempt":true}""", phone.call("isBatteryExempt"))
    }

    @Test
    fun requestBatteryExemptionOpensTheSystemRequestForThisApp() {
        val phone = Phone()
        // The reply gives the current state at once, false, while the request screen opens for
        // this app's package URI.
        assertReply(""""data":{"exempt":false}""", phone.call("requestBatteryExemption"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, phone.lastScreen!!.action)
        assertEquals("package:com.evratra.app", phone.lastScreen!!.dataString)
    }

    @Test
    fun setKeepScreenOnSetsAndClearsTheWindowFlag() {
        val phone = Phone()
        // Masks out FLAG_KEEP_SCREEN_ON, so this reads 0 when the flag is clear.
        val flags = { phone.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertReply(""""success":true""", phone.call("setKeepScreenOn", """{"on":true}"""))
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags())
        phone.call("setKeepScreenOn", """{"on":false}""")
        assertEquals(0, flags())
    }

    @Test
    fun dndAccessFollowsTheSystemAndIsRequestedInItsSettings() {
        val phone = Phone()
        // Reports false and opens the policy access settings; grant then switches access on as the
        // user would there.
        assertReply(""""data":{"granted":false}""", phone.call("requestDndAccess"))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, phone.lastScreen!!.action)
        phone.grant()
        assertReply(""""data":{"granted":true}""", phone.call("isDndAccessGranted"))
    }

    @Test
    fun setFocusDndSwitchesToPriorityAndRestoresTheFilterBefore() {
        val phone = Phone()
        // Without policy access, switching on reports inactive and leaves the filter alone.
        assertReply(""""data":{"active":false}""", phone.call("setFocusDnd", """{"on":true}"""))
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        assertReply(""""data":{"active":true}""", phone.call("setFocusDnd", """{"on":true}"""))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        // A second "on" keeps the filter saved by the first.
        phone.call("setFocusDnd", """{"on":true}""")
        // Switching off restores ALARMS, the filter saved by the first "on", and removes
        // priorFilter.
        assertReply(""""data":{"active":false}""", phone.call("setFocusDnd", """{"on":false}"""))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
        assertFalse(dndPrefs.contains("priorFilter"))
        // The user's own priority mode, on before the session, stays on after it.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        phone.call("setFocusDnd", """{"on":true}""")
        phone.call("setFocusDnd", """{"on":false}""")
        // The saved PRIORITY is restored, so the user's own mode survives the session.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    }

    @Test
    fun dndLeftOnByAnEarlierRunIsRestoredAtStart() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // As if an earlier run had left focus DND on, with NONE saved as the filter to restore.
        dndPrefs.edit().putBoolean("dndActive", true).putInt("priorFilter", NotificationManager.INTERRUPTION_FILTER_NONE).commit()
        // Only building Phone, and so launching MainActivity with the plugin registered, restores
        // NONE and clears dndActive.
        Phone()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
        assertFalse(dndPrefs.contains("dndActive"))
    }
}
