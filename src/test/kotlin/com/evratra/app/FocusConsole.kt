package com.evratra.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import com.getcapacitor.MessageHandler

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

/**
 * Android's part that Robolectric leaves undone, for the console and the tests: launches
 * MainActivity with its real bridge, posts calls as native-bridge.js posts them and collects the
 * replies sent to the WebView, runs FocusHeartbeatService for the intents the app sends, and shows
 * notifications and the system screens the app opens.
 */
class Phone {
    val app = RuntimeEnvironment.getApplication()
    val activity: MainActivity
    private val webView: android.webkit.WebView
    private val handler: MessageHandler
    var service: ServiceController<FocusHeartbeatService>? = null
    private var startId = 0
    private var callbackId = 0
    val replies = mutableListOf<String>()
    private val shown = mutableSetOf<String>()
    var lastScreen: Intent? = null
        private set

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.6723.58" })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.bridge.webView
        handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        pump()
    }

    /** Calls a FocusService method; returns its reply, or null while it waits (on a dialog). */
    fun call(method: String, options: String = "{}"): String? {
        val id = "${++callbackId}"
        post("""{"callbackId":"$id","pluginId":"FocusService","methodName":"$method","options":$options}""")
        return replies.lastOrNull { it.contains("\"callbackId\":\"$id\"") }
    }

    fun post(json: String) {
        handler.postMessage(json)
        pump()
    }

    /** Runs what the app queued, then does what Android does with the services and screens. */
    fun pump() {
        val main = shadowOf(Looper.getMainLooper())
        do {
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
                .forEach { shadowOf(it).idle() }
            while (!main.isIdle) {
                main.runOneTask()
                val js = shadowOf(webView).lastEvaluatedJavascript
                if (js != null && js !== replies.lastOrNull()) replies += js.also { println("reply: $it") }
            }
            runServices()
        } while (!main.isIdle)
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            val text = "${it.extras.get(Notification.EXTRA_TITLE)}: ${it.extras.get(Notification.EXTRA_TEXT)}"
            if (shown.add(text)) println("notification: $text")
        }
        shadowOf(app).nextStartedActivity?.let {
            lastScreen = it
            println("screen: ${it.action} ${it.data ?: it.getStringArrayExtra(NAMES)?.joinToString() ?: ""}")
        }
    }

    private fun runServices() {
        val sa = shadowOf(app)
        while (true) {
            if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) stopService()
            val intent = sa.nextStartedService ?: break
            val c = service ?: Robolectric.buildService(FocusHeartbeatService::class.java, intent).create()
            service = c.withIntent(intent).startCommand(0, ++startId)
        }
        while (sa.nextStoppedService != null) stopService()
    }

    fun stopService() {
        service?.destroy()?.let { println("service stopped") }
        service = null
    }

    /** Moves the clock on, as time passes on a phone. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        pump()
    }

    /** The user's answer to the permission dialog that is showing. */
    fun answer(allow: Boolean) {
        val dialog = lastScreen?.takeIf { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" } ?: return
        val names = dialog.getStringArrayExtra(NAMES)!!
        if (allow) shadowOf(app).grantPermissions(*names)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().putExtra(NAMES, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        lastScreen = null
        pump()
    }

    /** The user switches the access on in the settings screen the app opened last. */
    fun grant() {
        when (lastScreen?.action) {
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS ->
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS ->
                shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
            else -> println("no settings screen open")
        }
    }

    private companion object {
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }
}

/**
 * The console (README): plays the web layer and the phone's user. Each line of standard input is a
 * FocusService call as JSON, or allow, deny, grant, quit.
 */
@RunWith(RobolectricTestRunner::class)
class FocusConsole {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val phone = Phone()
        val help = "a FocusService call as JSON, or allow, deny, grant, quit"
        println("ready: $help")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }
        var clock = System.nanoTime()
        var calls = 0
        while (true) {
            val line = lines.poll(100, TimeUnit.MILLISECONDS)?.trim()
            val elapsedMs = (System.nanoTime() - clock) / 1_000_000
            phone.advance(elapsedMs)
            clock += elapsedMs * 1_000_000
            when {
                line.isNullOrEmpty() -> {}
                line == "quit" -> break
                line == "allow" || line == "deny" -> phone.answer(line == "allow")
                line == "grant" -> phone.grant()
                line.startsWith("{") -> phone.post(JSONObject(line).apply {
                    if (!has("callbackId")) put("callbackId", "${++calls}")
                }.toString())
                else -> println(help)
            }
        }
        phone.stopService()
    }
}
