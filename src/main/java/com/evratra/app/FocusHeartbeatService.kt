package com.evratra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

/**
 * Native liveness heartbeat for focus sessions that works without the WebView.
 *
 *  • runs as a FOREGROUND service with a persistent "Focus session running"
 *    notification;
 *  • holds a PARTIAL wakelock so the device CPU stays up while backgrounded;
 *  • loops a plain HTTP PUT to `{apiBase}/sessions/{sessionId}/heartbeat`
 *    every [intervalMs] with `Authorization: Bearer {token}`;
 *  • stops itself after the server has answered HTTP 404/410 several times in
 *    a row, so it never outlives the session.
 *
 * Parameters are persisted to SharedPreferences so a START_STICKY restart
 * (after the OS kills the service) can resume the same session.
 */
class FocusHeartbeatService : Service() {

    @Volatile private var running = false
    private var worker: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    @Volatile private var apiBase: String? = null
    @Volatile private var sessionId: String? = null
    @Volatile private var token: String? = null
    @Volatile private var intervalMs: Long = 60_000L
    /** Consecutive "session not running" responses; the service only stops after a few in a row. */
    @Volatile private var goneStreak = 0

    // ── Native check-in deadline ────────────────────────────────────────
    // Armed via ACTION_CHECKIN; once it passes, the missed check-in is
    // reported to the server from the native layer.
    /** elapsedRealtime deadline; 0 = not armed. */
    @Volatile private var checkinDeadlineElapsed: Long = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before any early return, so every start path, including those that stop at once,
        // has already called startForeground.
        startForeground(NOTIF_ID, buildNotification())

        // A CHECKIN intent re-arms/cancels enforcement without touching the
        // heartbeat loop (no session identity needed).
        if (intent?.action == ACTION_CHECKIN) {
            // A check-in with no live loop has nothing to enforce, so the service stops and is not
            // recreated.
            if (!running) { stopSelf(); return START_NOT_STICKY }
            // A missing extra reads as -1 and disarms, while 0 arms a deadline that is already
            // due.
            val delay = intent.getLongExtra(EXTRA_CHECKIN_DEADLINE_IN_MS, -1L)
            if (delay >= 0) {
                checkinGraceMs = intent.getLongExtra(EXTRA_CHECKIN_GRACE_MS, 60_000L)
                // elapsedRealtime ignores wall-clock changes and keeps counting in deep sleep. For
                // example, a delay of 300000 at elapsed 1000000 gives a deadline of 1300000.
                checkinDeadlineElapsed = SystemClock.elapsedRealtime() + delay
                Log.i(TAG, "checkin enforcement armed +${delay}ms (grace ${checkinGraceMs}ms)")
            } else {
                checkinDeadlineElapsed = 0L  // no deadline → disarm
                Log.i(TAG, "checkin enforcement disarmed")
            }
            return START_STICKY
        }

        // Resolve the session identity. null intent ⇒ OS restart via START_STICKY.
        val sid = intent?.getStringExtra(EXTRA_SESSION_ID)
        val base = intent?.getStringExtra(EXTRA_API_BASE)
        if (intent != null && !sid.isNullOrEmpty() && !base.isNullOrEmpty()) {
            // This is computed before sessionId is overwritten below, so it compares the old
            // session with the new one.
            val sessionChanged = sessionId != sid
            if (!running) {
                Log.i(TAG, "start → session $sid")
            } else if (sessionChanged) {
                // A DIFFERENT session took over. Overwrite the target and fall
                // through to the running check below.
                Log.i(TAG, "replacing session $sessionId → $sid")
            } else {
                // SAME session already beating (idempotent re-start). Just refresh
                // the params in case the token/interval changed, and leave the
                // live loop untouched.
                Log.i(TAG, "already beating session $sid — params refreshed")
            }
            // Trimming the trailing slash keeps a base ending in '/' from producing "//sessions"
            // in the URLs.
            apiBase = base.trimEnd('/')
            sessionId = sid
            token = intent.getStringExtra(EXTRA_TOKEN).let {
                if (it.isNullOrEmpty()) token else it // keep previous token if not supplied
            }
            // When the extra is absent, the current interval is kept. The loop rereads it after
            // each beat, so a new interval applies from the following beat.
            intervalMs = intent.getLongExtra(EXTRA_INTERVAL_MS, intervalMs)
            goneStreak = 0 // fresh/refreshed session → reset the missed-beat counter
            // A different session must not inherit the old one's check-in deadline.
            if (sessionChanged) checkinDeadlineElapsed = 0L
            // Params are persisted only when both the session id and the API base are present.
            persistParams()
        } else if (intent != null) {
            // Intent without a usable session identity.
            if (!running) { stopSelf(); return START_NOT_STICKY }
            // An intent without a session identity leaves a running loop untouched.
            return START_STICKY
        } else if (!restoreParams()) {
            Log.i(TAG, "sticky restart with no persisted session — stopping")
            stopSelf()
            return START_NOT_STICKY
        } else {
            Log.i(TAG, "sticky restart — resuming session $sessionId")
        }

        // When the loop is already running, the fields were refreshed above and the loop reads
        // them on its next pass, so a replaced session is beaten from the next beat on.
        if (running) return START_STICKY
        running = true

        // Hold a partial wakelock for the lifetime of the beat loop so the CPU
        // stays up while the screen is off / the app is backgrounded.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Because the lock is not reference-counted, the single release in onDestroy frees it
        // however often it was acquired. After the 6h (21600000 ms) timeout the CPU may sleep even
        // if the loop is still running.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evratra:focus-heartbeat").apply {
            setReferenceCounted(false)
            // Safety timeout (6h) so a wakelock can never be held forever if the
            // service is somehow left running.
            acquire(6 * 60 * 60 * 1000L)
        }

        worker = thread(name = "focus-heartbeat", isDaemon = false) {
            Log.i(TAG, "heartbeat loop start (interval ${intervalMs}ms, token ${if (token.isNullOrEmpty()) "MISSING" else "present"})")
            // Fire the FIRST beat immediately — don't wait a full interval.
            var nextBeatAt = SystemClock.elapsedRealtime()
            while (running) {
                val now = SystemClock.elapsedRealtime()
                if (now >= nextBeatAt) {
                    // The URL is rebuilt on every beat from the current fields.
                    val url = "$apiBase/sessions/$sessionId/heartbeat"
                    try {
                        val code = beat(url, token)
                        Log.i(TAG, "beat → HTTP $code")
                        when (code) {
                            // A 401 neither counts toward nor resets goneStreak, so 404, 401, 404,
                            // 404 still stops the service.
                            401 -> Log.w(TAG, "beat unauthorized — stale/rejected token; the app refreshes it on next foreground")
                            // Only stop on 404/410 once the session has been reported
                            // gone several times in a row.
                            404, 410 -> {
                                goneStreak++
                                if (goneStreak >= GONE_LIMIT) {
                                    Log.i(TAG, "session not running on server ($goneStreak× $code) — stopping service")
                                    // Clearing running before stopSelf lets the loop exit at its
                                    // next check. onDestroy then clears the persisted params.
                                    running = false
                                    stopSelf()
                                }
                            }
                            else -> goneStreak = 0 // any success/other resets the streak
                        }
                    } catch (e: Exception) {
                        // Transient network error — keep looping; the next beat may succeed.
                        Log.w(TAG, "beat failed: ${e.javaClass.simpleName}: ${e.message}")
                        goneStreak = 0 // an unreachable beat is NOT proof the session is gone
                    }
                    // The next beat is timed from the end of the request, so the spacing can
                    // stretch by up to the 10s+10s timeouts.
                    nextBeatAt = SystemClock.elapsedRealtime() + intervalMs
                }
                if (!running) break
                // Enforce the missed check-in natively once its deadline passes.
                val deadline = checkinDeadlineElapsed
                if (deadline > 0 && SystemClock.elapsedRealtime() >= deadline) {
                    // The deadline is cleared before enforcing, so a failed attempt's 15s retry
                    // deadline, which is set inside the call, is not overwritten.
                    checkinDeadlineElapsed = 0L // one-shot; a new check-in re-arms via ACTION_CHECKIN
                    enforceMissedCheckin()
                }
                if (!running) break
                // Sleep toward the next beat in BOUNDED slices so a CHECKIN intent
                // re-arming the deadline is noticed promptly.
                val remaining = nextBeatAt - SystemClock.elapsedRealtime()
                // The sleep is clamped to between 500 ms and 5 s. A remaining 42000 gives 5000, an
                // overdue -200 gives 500, and 1200 stays 1200. A re-armed deadline is therefore
                // seen within about 5s.
                val slice = minOf(5_000L, maxOf(500L, remaining))
                // onDestroy interrupts this sleep to end the loop promptly.
                try { Thread.sleep(slice) } catch (e: InterruptedException) { break }
            }
            Log.i(TAG, "heartbeat loop end")
        }
        // START_STICKY: after an OS kill the service is recreated with a null
        // intent and resumes from the persisted params (restoreParams).
        return START_STICKY
    }

    /** Performs a single PUT heartbeat; returns the HTTP status code, throws on network errors. */
    private fun beat(urlStr: String, token: String?): Int {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 10_000
            readTimeout = 10_000
            // The PUT carries no body, so the status code alone signals liveness.
            doOutput = false
            if (!token.isNullOrEmpty()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
            setRequestProperty("Content-Type", "application/json")
        }
        return try {
            // Reading responseCode sends the request and throws on network failure. The connection
            // is disconnected either way.
            conn.responseCode
        } finally {
            conn.disconnect()
        }
    }

    // ── SharedPreferences persistence (START_STICKY recovery) ───────
    private fun prefs(): SharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun persistParams() {
        prefs().edit()
            .putString("apiBase", apiBase)
            .putString("sessionId", sessionId)
            .putString("token", token)
            .putLong("intervalMs", intervalMs)
            .apply()
    }

    /** Reload params after an OS-restart (null intent). Returns false if none persisted. */
    private fun restoreParams(): Boolean {
        val p = prefs()
        // Both apiBase and sessionId are required to resume. If either is missing, the restart
        // stops instead.
        apiBase = p.getString("apiBase", null) ?: return false
        sessionId = p.getString("sessionId", null) ?: return false
        token = p.getString("token", null)
        intervalMs = p.getLong("intervalMs", 60_000L)
        return true
    }

    /** Clear persisted params on intentional stop so a later sticky-restart stops instead. */
    private fun clearParams() {
        // This clears every key in this preferences file.
        prefs().edit().clear().apply()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Re-creating an existing channel ID does not add a
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Focus session",
                NotificationManager.IMPORTANCE_LOW // quiet, but visible
            ).apply { setShowBadge(false) }
            nm.createNotificationChannel(ch)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Focus session running")
            .setContentText("Keeping your session alive")
            .setSmallIcon(android.R.drawable.ic_menu_recent_history)
            .setOngoing(true) // swipe-proof while the loop runs
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * This default applies only when a check-in intent omits the grace extra.
     */
    @Volatile private var checkinGraceMs: Long = 60_000L

    /**
     * The check-in deadline elapsed without a new check-in → report the missed
     * check-in to the server, then tear the heartbeat down. Posts a "Focus session
     * paused" notification on HTTP 200. On failure the deadline is retried later.
     */
    private fun enforceMissedCheckin() {
        val base = apiBase ?: return
        val sid = sessionId ?: return
        // The grace value is snapshotted and sent as JSON, for example {"graceMs":60000}.
        val grace = checkinGraceMs
        try {
            val conn = (URL("$base/sessions/$sid/missed-checkin").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
            }
            // Writing the body sends the request, and responseCode then waits for the reply. The
            // connection is disconnected either way.
            val code = try {
                conn.outputStream.use { it.write("""{"graceMs":$grace}""".toByteArray()) }
                conn.responseCode
            } finally {
                conn.disconnect()
            }
            Log.i(TAG, "missed-checkin enforce → HTTP $code")
            // Only a 200 posts the paused notice, but any status code stops the service.
            if (code == 200) postCheckinPausedNotification()
            // Whatever the response, stop beating and release the wakelock.
            running = false
            stopSelf()
        } catch (e: Exception) {
            Log.w(TAG, "missed-checkin enforce failed: ${e.message}")
            // Transient failure: back the deadline off and retry, rather than spinning.
            checkinDeadlineElapsed = SystemClock.elapsedRealtime() + 15_000L
        }
    }

    private fun postCheckinPausedNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHECKIN_CHANNEL_ID, "Check-ins", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and up. Request
        // code 0 plus FLAG_UPDATE_CURRENT reuses one PendingIntent.
        val pi = PendingIntent.getActivity(
            this, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(this, CHECKIN_CHANNEL_ID)
            .setContentTitle("Focus session paused")
            .setContentText("You missed a check-in, so your session was paused.")
            .setSmallIcon(android.R.drawable.ic_menu_recent_history)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The fixed ID makes a later paused notice replace the earlier one.
        nm.notify(CHECKIN_PAUSED_NOTIF_ID, n)
    }

    override fun onDestroy() {
        // running is cleared before the interrupt, so the woken loop sees it and exits.
        running = false
        worker?.interrupt()
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        wakeLock = null
        // onDestroy does not run when the process is killed, so the params survive for the sticky
        // restart then.
        clearParams() // intentional stop → don't let a sticky self-restart resume
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SESSION_ID = "sessionId"
        const val EXTRA_API_BASE = "apiBase"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_INTERVAL_MS = "intervalMs"
        const val ACTION_CHECKIN = "com.evratra.app.CHECKIN"
        const val EXTRA_CHECKIN_DEADLINE_IN_MS = "checkinDeadlineInMs"
        const val EXTRA_CHECKIN_GRACE_MS = "checkinGraceMs"

        const val CHANNEL_ID = "evratra_focus"
        const val CHECKIN_CHANNEL_ID = "checkin"
        /**
         * This ID differs from CHECKIN_PAUSED_NOTIF_ID, so the paused notice never replaces the
         * foreground notification.
         */
        const val NOTIF_ID = 4711
        const val CHECKIN_PAUSED_NOTIF_ID = 4202
        const val TAG = "FocusHeartbeat"
        // SharedPreferences for START_STICKY recovery across an OS-restart.
        private const val PREFS = "focus_heartbeat"
        // Consecutive 404/410s required before concluding the session is gone.
        private const val GONE_LIMIT = 3
    }
}
