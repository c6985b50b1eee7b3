/*
 * Drives FocusHeartbeatService through Phone's bridge calls against ApiStub on a loopback port,
 * and checks it by what reaches the stub's request log, the service's log lines, live worker
 * threads, saved preferences and posted notifications. Each test gets its own Phone and a stub
 * holding sessions s1 (token t1) and s2 (token t2). The beat loop runs on a real thread, so the
 * helpers poll in real time while pumping Phone, which lets tasks that thread posts to the main
 * looper run. await waits for any condition, and beatTo moves the Robolectric clock one 500 ms
 * interval at a time.
 */
package com.evratra.app

import android.app.NotificationManager
import android.app.Service
import android.content.Context

import com.evratra.stubs.ApiStub

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

/** The service as the app starts it, against the API stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class FocusHeartbeatServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service's saved session; stopHeartbeat is expected to leave it empty, and a sticky
     * restart reads it back.
     */
    private val params = app.getSharedPreferences("focus_heartbeat", Context.MODE_PRIVATE)
    /**
     * Port 0 has the OS pick a free port. The field is a var because some tests stop this server
     * and bind a new stub to the same port.
     */
    private var stub = ApiStub(0, "s1:t1", "s2:t2")
    private val phone = Phone()

    @After
    fun tearDown() {
        // The service is destroyed before the server stops, so no beat is left running once the
        // test ends.
        phone.stopService()
        stub.server.stop(0)
    }

    /**
     * apiBase points at the stub's port with a trailing slash; intervalMs 500 matches the step
     * beatTo advances the clock by. Returns the bridge reply, or null if none came.
     */
    private fun start(session: String = "s1", token: String = "t1") = phone.call(
        "startHeartbeat",
        """{"sessionId":"$session","apiBase":"http://127.0.0.1:${stub.port()}/","token":"$token","intervalMs":500}"""
    )

    private fun logs() = ShadowLog.getLogsForTag(FocusHeartbeatService.TAG).map { it.msg }

    /**
     * Counts both answered and failed beat lines, so every attempt counts once, whether or not the
     * server answered.
     */
    private fun beats() = logs().count { it.matches(Regex("beat (→|failed).*")) }

    /**
     * Threads are matched by name, so this finds every loop left alive, including one from a
     * replaced session.
     */
    private fun workers() = Thread.getAllStackTraces().keys.filter { it.name == "focus-heartbeat" && it.isAlive }

    /**
     * Fails with "timed out" after 5 s of wall time; between checks it sleeps 20 ms and pumps so
     * replies and service stops reach Phone.
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            phone.pump()
        }
    }

    /** Moves the clock a beat on until the loop has beaten [n] times in all. */
    private fun beatTo(n: Int) {
        // Example: with 2 beats and n = 4, one try advances 500 ms and waits up to 1 s for beat 3;
        // the next does the same for beat 4. After five tries without reaching n, the test fails
        // with "no beat n".
        repeat(5) {
            if (beats() >= n) return
            phone.advance(500)
            val end = System.currentTimeMillis() + 1_000
            while (beats() < n && System.currentTimeMillis() < end) Thread.sleep(20)
        }
        assertTrue("no beat $n", beats() >= n)
    }

    @Test
    fun startHeartbeatBeatsAtOnceWithTheToken() {
        assertTrue(start()!!.contains(""""success":true"""))
        await { stub.requests.isNotEmpty() }
        assertEquals("PUT /sessions/s1/heartbeat -> 200", stub.requests[0])
        // One call lacks sessionId and the other has an empty apiBase; both are rejected with the
        // same message.
        for (options in listOf("""{"apiBase":"http://x"}""", """{"sessionId":"s1","apiBase":""}""")) {
            assertTrue(phone.call("startHeartbeat", options)!!.contains(""""message":"sessionId and apiBase are required""""))
        }
    }

    @Test
    fun stopHeartbeatDestroysTheServiceAndForgetsTheSession() {
        start()
        await { stub.requests.isNotEmpty() }
        assertTrue(params.contains("sessionId"))
        phone.call("stopHeartbeat")
        assertNull(phone.service)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(params.all.isEmpty())
    }

    @Test
    fun missedCheckinIsReportedThenTheServiceStops() {
        start()
        assertTrue(phone.call("armCheckinEnforcement", """{"deadlineInMs":-1}""")!!.contains(""""success":false"""))
        // Armed and at once disarmed: the four beats that follow move the clock well past 1000 ms,
        // and only one POST at the end shows that this deadline never fired.
        phone.call("armCheckinEnforcement", """{"deadlineInMs":1000}""")
        phone.call("disarmCheckinEnforcement")
        beatTo(4)
        phone.call("armCheckinEnforcement", """{"deadlineInMs":1000,"graceMs":5000}""")
        phone.advance(1_000)
        await { phone.service == null }
        assertEquals("POST /sessions/s1/missed-checkin graceMs=5000 -> 200", stub.requests.last())
        assertEquals(1, stub.requests.count { it.startsWith("POST") })
        val paused = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(FocusHeartbeatService.CHECKIN_PAUSED_NOTIF_ID)
        assertEquals("Focus session paused", paused.extras.getString("android.title"))
    }

    @Test
    fun stickyRestartResumesTheSavedSessionOrStops() {
        // With a null intent and nothing saved, the service declines a sticky restart and stops
        // itself.
        val fresh = Robolectric.buildService(FocusHeartbeatService::class.java).create().get()
        assertEquals(Service.START_NOT_STICKY, fresh.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(fresh).isStoppedBySelf)
        start()
        await { stub.requests.size == 1 }
        // The OS kills the process: the loop ends and onDestroy never runs.
        workers().forEach { it.interrupt() }
        // Dropping the controller without destroy leaves the saved session in place, as after a
        // process kill.
        phone.service = null
        val restarted = Robolectric.buildService(FocusHeartbeatService::class.java).create().get()
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1))
        await { stub.requests.size == 2 }
        assertEquals("PUT /sessions/s1/heartbeat -> 200", stub.requests[1])
        // restarted is not held by Phone, so tearDown would not destroy it.
        restarted.onDestroy()
    }

    @Test
    fun onlyThreeGoneAnswersInARowStopTheService() {
        stub.sessions.clear()
        start()
        beatTo(1) // 404
        // The token no longer matches t1, so this beat gets 401.
        stub.sessions["s1"] = "other"
        beatTo(2) // 401: neither counts nor resets
        stub.sessions.clear()
        beatTo(4) // 404, 404
        await { phone.service == null }
        // Only the last three answers form a run of three 404s; the 401 between them is not
        // counted.
        assertEquals(listOf(404, 401, 404, 404), stub.requests.map { it.takeLast(3).toInt() })
    }

    @Test
    fun aNetworkErrorResetsTheGoneStreak() {
        stub.sessions.clear()
        start()
        beatTo(2) // 404, 404
        val port = stub.port()
        stub.server.stop(0)
        beatTo(3) // unreachable
        // No sessions on the new stub, so beats answer 404 again; had the outage not reset the
        // run, the first of them would have been the third 404 in a row and stopped the service.
        stub = ApiStub(port)
        beatTo(6) // 404, 404, and the loop still beats
        assertNotNull(phone.service)
    }

    @Test
    fun aRestartRefreshesTheSameSessionAndAnotherReplacesIt() {
        start(token = "stale")
        await { stub.requests.size == 1 }
        // Same session, new token: the next beat carries t1 and gets 200.
        start(token = "t1")
        beatTo(2)
        phone.call("armCheckinEnforcement", """{"deadlineInMs":600}""")
        start(session = "s2", token = "t2")
        beatTo(4)
        // One worker thread and no POST in the log: replacing s1 with s2 kept one loop and dropped
        // the 600 ms deadline armed for s1.
        assertEquals(1, workers().size)
        assertEquals(
            listOf("s1/heartbeat -> 401", "s1/heartbeat -> 200", "s2/heartbeat -> 200", "s2/heartbeat -> 200"),
            stub.requests.map { it.substringAfter("sessions/") })
    }

    @Test
    fun aCheckinWithNoRunningLoopStopsTheService() {
        phone.call("armCheckinEnforcement", """{"deadlineInMs":1000}""")
        assertNull(phone.service)
        assertTrue(stub.requests.isEmpty())
    }

    @Test
    fun aFailingMissedCheckinIsRetried15sLater() {
        start()
        await { stub.requests.size == 1 }
        // A 0 ms deadline is already past, so the service tries missed-checkin at once, while the
        // server is down.
        phone.call("armCheckinEnforcement", """{"deadlineInMs":0}""")
        val port = stub.port()
        stub.server.stop(0)
        await { logs().any { it.startsWith("missed-checkin enforce failed") } }
        stub = ApiStub(port, "s1:t1")
        // 14 s after the failure: the new stub gets exactly one heartbeat and no POST, and the
        // service keeps running.
        phone.advance(14_000)
        await { stub.requests.isNotEmpty() }
        Thread.sleep(300) // the loop checks the deadline right after the beat
        phone.pump()
        assertNotNull(phone.service)
        assertEquals("PUT /sessions/s1/heartbeat -> 200", stub.requests.single())
        // This brings the clock to 15 s after the failure, so the POST is retried and the service
        // stops.
        phone.advance(1_000)
        await { phone.service == null }
        assertTrue(stub.requests.last().startsWith("POST /sessions/s1/missed-checkin"))
    }
}
