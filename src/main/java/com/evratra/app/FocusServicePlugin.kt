package com.evratra.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

// Bridges the web layer to FocusHeartbeatService:
//  - POST_NOTIFICATIONS permission grant (Android 13+)
//  - Battery-optimization whitelist check + request
//  - Start/stop the focus session heartbeat service with the sessionId +
//    apiBase supplied by the web layer
@CapacitorPlugin(
    name = "FocusService",
    permissions = [
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])
    ]
)
class FocusServicePlugin : Plugin() {
    // ────────────────────────────────────────────────
    // Notifications permission (Android 13+)
    // ────────────────────────────────────────────────
    @PluginMethod
    fun requestNotifications(call: PluginCall) {
        // Below Android 13, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(JSObject().put("granted", true))
            return
        }
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(JSObject().put("granted", true))
            return
        }
        // "notifCallback" must match the name of the @PermissionCallback method.
        requestPermissionForAlias("notifications", call, "notifCallback")
    }

    @PermissionCallback
    private fun notifCallback(call: PluginCall) {
        // The state is re-read after the dialog; a denial resolves with granted=false rather than
        // rejecting.
        val granted = getPermissionState("notifications") ==
            PermissionState.GRANTED
        call.resolve(JSObject().put("granted", granted))
    }

    // ────────────────────────────────────────────────
    // Battery optimization whitelist
    // ────────────────────────────────────────────────
    @PluginMethod
    fun isBatteryExempt(call: PluginCall) {
        call.resolve(JSObject().put("exempt", isIgnoringBatteryOptimizations()))
    }

    @PluginMethod
    fun requestBatteryExemption(call: PluginCall) {
        if (isIgnoringBatteryOptimizations()) {
            call.resolve(JSObject().put("exempt", true))
            return
        }
        try {
            // The package URI targets this app's own exemption dialog; some devices lack a handler
            // for it and throw.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            // Fall back to the settings list page.
            try {
                activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) {
                // Nothing else we can do.
            }
        }
        // We can't await the result, so just report the current state —
        // callers should re-call isBatteryExempt.
        call.resolve(JSObject().put("exempt", isIgnoringBatteryOptimizations()))
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    // ────────────────────────────────────────────────
    // Heartbeat service
    // ────────────────────────────────────────────────
    @PluginMethod
    fun startHeartbeat(call: PluginCall) {
        val sessionId = call.getString("sessionId")
        val apiBase = call.getString("apiBase")
        // Empty strings are rejected as well as missing ones.
        if (sessionId.isNullOrEmpty() || apiBase.isNullOrEmpty()) {
            call.reject("sessionId and apiBase are required")
            return
        }
        val token = call.getString("token")
        // JS numbers are read as Double and truncated, so 1500.9 becomes 1500. A missing value
        // defaults to 60_000 ms, one minute.
        val intervalMs = call.getDouble("intervalMs")?.toLong() ?: 60_000L
        val intent = Intent(context, FocusHeartbeatService::class.java).apply {
            putExtra(FocusHeartbeatService.EXTRA_SESSION_ID, sessionId)
            // All trailing slashes are stripped, so "api//" becomes "api".
            putExtra(FocusHeartbeatService.EXTRA_API_BASE, apiBase.trimEnd('/'))
            putExtra(FocusHeartbeatService.EXTRA_TOKEN, token)
            putExtra(FocusHeartbeatService.EXTRA_INTERVAL_MS, intervalMs)
        }
        try {
            // From Android O on, a foreground service must be started this way, and the service
            // must then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            // This resolves once the start is requested, not when the service is actually running.
            call.resolve()
        } catch (e: Exception) {
            call.reject("startHeartbeat failed: ${e.message}")
        }
    }

    @PluginMethod
    fun stopHeartbeat(call: PluginCall) {
        context.stopService(Intent(context, FocusHeartbeatService::class.java))
        call.resolve()
    }

    // ────────────────────────────────────────────────
    // Keep the screen on during a focus session.
    // ────────────────────────────────────────────────
    @PluginMethod
    fun setKeepScreenOn(call: PluginCall) {
        val on = call.getBoolean("on") ?: false
        // Without an attached activity, the call resolves and the flag is left unchanged.
        val act = activity ?: run { call.resolve(); return }
        // Window flags may only be changed on the UI thread.
        act.runOnUiThread {
            if (on) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            call.resolve()
        }
    }

    // ────────────────────────────────────────────────
    // Mid-session check-in enforcement
    // ────────────────────────────────────────────────
    // The JS side reports the check-in deadline to us, and
    // FocusHeartbeatService enforces it natively.

    @PluginMethod
    fun armCheckinEnforcement(call: PluginCall) {
        val deadlineInMs = call.getDouble("deadlineInMs")?.toLong()
        // Negative values are rejected because -1 is reserved as the disarm signal sent by
        // disarmCheckinEnforcement.
        if (deadlineInMs == null || deadlineInMs < 0) {
            call.reject("deadlineInMs (>= 0) is required")
            return
        }
        val graceMs = call.getDouble("graceMs")?.toLong() ?: 60_000L
        sendCheckinCommand(deadlineInMs, graceMs)
        call.resolve()
    }

    @PluginMethod
    fun disarmCheckinEnforcement(call: PluginCall) {
        // A deadline of -1 tells the service to drop any armed check-in.
        sendCheckinCommand(deadlineInMs = -1, graceMs = 0)
        call.resolve()
    }

    private fun sendCheckinCommand(deadlineInMs: Long, graceMs: Long) {
        val intent = Intent(context, FocusHeartbeatService::class.java).apply {
            // This action marks the intent as a check-in command rather than a session start; both
            // go to the same service.
            action = FocusHeartbeatService.ACTION_CHECKIN
            putExtra(FocusHeartbeatService.EXTRA_CHECKIN_DEADLINE_IN_MS, deadlineInMs)
            putExtra(FocusHeartbeatService.EXTRA_CHECKIN_GRACE_MS, graceMs)
        }
        try {
            // Plain startService (not startForegroundService); only
            // startHeartbeat promotes the service to foreground.
            context.startService(intent)
        } catch (_: Exception) {
        }
    }

    // ────────────────────────────────────────────────
    // Notification do-not-disturb during a focus session
    // ────────────────────────────────────────────────
    // With Android "Do Not Disturb" access granted, the session switches the
    // notification interruption filter to PRIORITY, remembering the prior
    // filter so it can be restored (channels flagged bypassDnd still get
    // through, which is why the check-in channel is set up that way).
    // Without access this is a graceful no-op.

    private fun notificationManager(): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun dndPrefs() = context.getSharedPreferences(DND_PREFS, Context.MODE_PRIVATE)

    /**
     * Notification-policy access exists only from Android M.
     */
    private fun hasDndAccess(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager().isNotificationPolicyAccessGranted

    /** Make the check-in channel bypass DND before we turn DND on. */
    private fun ensureCheckinBypassesDnd() {
        // Notification channels exist only from Android O; below that there is nothing to
        // configure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ch = NotificationChannel(
            FocusHeartbeatService.CHECKIN_CHANNEL_ID,
            "Check-ins", NotificationManager.IMPORTANCE_HIGH
        ).apply { setBypassDnd(true) }
        notificationManager().createNotificationChannel(ch)
    }

    @PluginMethod
    fun isDndAccessGranted(call: PluginCall) {
        call.resolve(JSObject().put("granted", hasDndAccess()))
    }

    @PluginMethod
    fun requestDndAccess(call: PluginCall) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            call.resolve(JSObject().put("granted", false)); return
        }
        if (hasDndAccess()) { call.resolve(JSObject().put("granted", true)); return }
        try {
            activity.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
        // Toggled in the system screen — re-check state right now.
        call.resolve(JSObject().put("granted", hasDndAccess()))
    }

    @PluginMethod
    fun setFocusDnd(call: PluginCall) {
        val on = call.getBoolean("on") ?: false
        // Without DND access the call reports inactive instead of failing.
        if (!hasDndAccess()) { call.resolve(JSObject().put("active", false)); return }
        val nm = notificationManager()
        try {
            if (on) {
                val prior = nm.currentInterruptionFilter
                // Only the first "on" saves the filter, so a second "on" call cannot overwrite the
                // user's real filter, which may itself be PRIORITY, with the session's PRIORITY.
                if (!dndPrefs().getBoolean(DND_ACTIVE, false)) {
                    dndPrefs().edit().putInt(PRIOR_FILTER, prior).apply()
                }
                // The channel is set to bypass DND before the filter changes, so check-in alerts
                // are never blocked while PRIORITY is active.
                ensureCheckinBypassesDnd()
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                // This marker lets load() restore the saved filter on the next start if the
                // session never turned DND off.
                dndPrefs().edit().putBoolean(DND_ACTIVE, true).apply()
                call.resolve(JSObject().put("active", true))
            } else {
                // With nothing saved, this falls back to ALL, meaning no filtering.
                val prior = dndPrefs().getInt(PRIOR_FILTER, NotificationManager.INTERRUPTION_FILTER_ALL)
                nm.setInterruptionFilter(prior)
                dndPrefs().edit().remove(DND_ACTIVE).remove(PRIOR_FILTER).apply()
                call.resolve(JSObject().put("active", false))
            }
        } catch (e: Exception) {
            call.reject("setFocusDnd failed: ${e.message}")
        }
    }

    // If DND was left on from a previous session, restore the prior filter on load.
    override fun load() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !hasDndAccess()) return
        val p = dndPrefs()
        if (!p.getBoolean(DND_ACTIVE, false)) return
        try {
            notificationManager().setInterruptionFilter(p.getInt(PRIOR_FILTER, NotificationManager.INTERRUPTION_FILTER_ALL))
        } catch (_: Exception) {}
        // The keys are cleared even if the restore threw, so a failing restore is not retried on
        // every load.
        p.edit().remove(DND_ACTIVE).remove(PRIOR_FILTER).apply()
    }

    /**
     * These keys persist across launches; renaming them would leave stored state unread by load().
     */
    companion object {
        private const val DND_PREFS = "focus_dnd"
        private const val DND_ACTIVE = "dndActive"
        private const val PRIOR_FILTER = "priorFilter"
    }
}
