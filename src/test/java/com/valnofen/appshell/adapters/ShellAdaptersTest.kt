/*
 * Drives every bridge adapter the way the page does, through AppHarness.call against a started
 * MainActivity, and checks both the JSON each action answers and its effect on the Android side.
 * The effects include vibrator state, started activities and services, scheduled alarms, posted
 * notifications and preferences. A fresh harness is started before each test and closed after it,
 * so no state carries from one test to the next. The two key-value modules share one scenario,
 * keyValueStore. The notification test goes past the bridge: it fires the alarm and boot receivers
 * by hand and checks that they re-arm the schedule.
 */
package com.valnofen.appshell.adapters

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.VibratorManager
import android.provider.Settings
import android.util.Base64
import com.valnofen.english.AppHarness
import java.io.File
import java.util.Calendar
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bridge adapters' actions, each through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ShellAdaptersTest {
    private lateinit var app: AppHarness

    @Before
    fun start() {
        app = AppHarness.start()
    }

    @After
    fun close() = app.close()

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    /**
     * Runs one scenario against any module with the set/get/has/keys/getAll/remove/clear contract.
     * The store is left empty at the end, and a get without a key must answer an error rather than
     * a null value.
     */
    private fun keyValueStore(module: String) {
        assertEquals("true", app.call(module, "set", """{"key":"b","value":"2"}""").str("ok"))
        app.call(module, "set", """{"key":"a","value":"1"}""")
        assertEquals("1", app.call(module, "get", """{"key":"a"}""").str("value"))
        assertEquals("true", app.call(module, "has", """{"key":"b"}""").str("exists"))
        // The keys are set b then a but come back as ["a","b"], so keys answers them sorted, not
        // in insertion order.
        assertEquals("""["a","b"]""", app.call(module, "keys")["keys"].toString())
        // Compares parsed JSON elements, so the order of the keys inside data does not matter
        // here, unlike the keys list above.
        assertEquals(Json.parseToJsonElement("""{"a":"1","b":"2"}"""), app.call(module, "getAll")["data"])
        app.call(module, "remove", """{"key":"a"}""")
        assertEquals("false", app.call(module, "has", """{"key":"a"}""").str("exists"))
        app.call(module, "clear")
        assertEquals("[]", app.call(module, "keys")["keys"].toString())
        assertEquals("key is required", app.call(module, "get").str("error"))
    }

    @Test
    fun storage() = keyValueStore("storage")

    @Test
    fun cloudStorage() {
        keyValueStore("icloud")
        // On top of the shared contract, the icloud module also answers sync with ok true.
        assertEquals("true", app.call("icloud", "sync").str("ok"))
    }

    @Test
    fun lifecycleStateAndEvents() {
        assertEquals("active", app.call("lifecycle", "getState").str("state"))
        // A foreground event has already reached the page during start, before the test does
        // anything.
        assertTrue(app.events("lifecycle.foreground").isNotEmpty())
        app.controller.pause()
        // The pause is only dispatched once the main looper runs, so the looper clock is advanced
        // a second before the events are read.
        app.idle(1000)
        assertEquals("inactive", app.events("lifecycle.change").last().str("state"))
        // One adapter observes the process: each transition reaches the page once.
        assertEquals(1, app.events("lifecycle.inactive").size)
        // Resumed again because close() pauses the activity itself.
        app.controller.resume()
    }

    @Test
    fun haptics() {
        assertEquals("true", app.call("haptic", "impact", """{"style":"heavy"}""").str("ok"))
        val vibrator = (app.activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // Checked on the system's default vibrator through its shadow, which shows whether the
        // impact actually started a vibration.
        assertTrue(shadowOf(vibrator).isVibrating)
        assertEquals("true", app.call("haptic", "notification", """{"type":"error"}""").str("ok"))
    }

    @Test
    fun httpFetch() {
        val answer = app.call("http", "fetch", """{"url":"${AppHarness.server}/style.css"}""")
        assertEquals("200", answer.str("status"))
        // The stub server serves stubs/server/client, so the Base64-decoded body must match that
        // file on disk byte for byte.
        assertEquals(File("stubs/server/client/style.css").readText(), String(Base64.decode(answer.str("body"), Base64.DEFAULT)))
        // "::" cannot be parsed as a URL, so fetch answers an error code instead of a status.
        assertEquals("invalid_url", app.call("http", "fetch", """{"url":"::"}""").str("error"))
    }

    @Test
    fun clipboard() {
        app.call("clipboard", "writeText", """{"text":"hello"}""")
        assertEquals("hello", app.call("clipboard", "readText").str("text"))
    }

    @Test
    fun browserOpensACustomTab() {
        // Drains any activities started during launch, so that single() below sees only the one
        // this call starts.
        app.startedActivities()
        assertEquals("true", app.call("browser", "open", """{"url":"https://elsewhere.example/x"}""").str("ok"))
        val intent = app.startedActivities().single()
        assertEquals("https://elsewhere.example/x", intent.dataString)
        // The Custom Tabs session extra marks the intent as a custom tab rather than a plain view
        // intent.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals("url is required", app.call("browser", "open").str("error"))
    }

    @Test
    fun settingsOpensTheAppPage() {
        app.startedActivities()
        app.call("settings", "open")
        val intent = app.startedActivities().single()
        // Compares the action and the package URI as a pair, so a failure shows both values at
        // once.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.valnofen.english", intent.action to intent.dataString)
    }

    @Test
    fun notificationsScheduleFireReArmAndCancel() {
        // Robolectric withholds POST_NOTIFICATIONS until it is granted, so the status starts as
        // denied and turns authorized after the grant.
        assertEquals("denied", app.call("notifications", "getStatus").str("status"))
        shadowOf(app.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("authorized", app.call("notifications", "getStatus").str("status"))
        val now = Calendar.getInstance()
        val answer = app.call("notifications", "scheduleDaily",
            """{"id":"d","title":"Time","body":"Practise","hour":${now.get(Calendar.HOUR_OF_DAY)},"minute":${now.get(Calendar.MINUTE)}}""")
        assertEquals("true", answer.str("ok"))
        val alarms = shadowOf(app.activity.getSystemService(AlarmManager::class.java))
        // The current minute has begun, so the first time is tomorrow's.
        val first = alarms.peekNextScheduledAlarm()!!
        // The current minute began in the past. Example: at 10:15:30 the next 10:15:00 is
        // tomorrow's, 23 h 59 min 30 s ahead, which falls inside 23..24 hours.
        assertTrue(first.triggerAtTime - now.timeInMillis in 23 * HOUR..24 * HOUR)
        val am = app.activity.getSystemService(AlarmManager::class.java)!!
        // The alarm is cancelled before the receiver fires, so any alarm found afterwards must be
        // one the receiver armed itself.
        am.cancel(first.operation!!)
        // Delivers the intent saved in the alarm's PendingIntent straight to the receiver, as if
        // the alarm had gone off.
        NotificationAlarmReceiver().onReceive(app.activity, shadowOf(first.operation).savedIntent)
        val posted = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Time", shadowOf(posted).contentTitle)
        // After posting, the receiver re-arms the daily alarm for the same next moment, tomorrow's
        // slot.
        assertEquals(first.triggerAtTime, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        am.cancel(first.operation!!)
        NotificationBootReceiver().onReceive(app.activity, Intent(Intent.ACTION_BOOT_COMPLETED))
        // After a boot, the receiver re-arms exactly the one stored schedule from the stored data.
        assertEquals(1, alarms.scheduledAlarms.size)
        val later = Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }
        app.call("notifications", "scheduleDaily", """{"id":"l","hour":${later.get(Calendar.HOUR_OF_DAY)},"minute":${later.get(Calendar.MINUTE)}}""")
        // Two minutes ahead rounds down to the start of that minute. Example: now 10:15:30, so
        // "later" is 10:17, and the trigger is 90 s after now, inside 1 ms..3 min.
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime - now.timeInMillis in 1..3 * MINUTE })
        app.call("notifications", "cancel", """{"id":"d"}""")
        // Cancelling d leaves only the alarm for l.
        assertEquals(1, alarms.scheduledAlarms.size)
        app.call("notifications", "cancelAll")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // A cancel without an id answers the error code rather than silently doing nothing.
        assertEquals("missing_id", app.call("notifications", "cancel").str("error"))
    }

    @Test
    fun readerExtractEndsWithTheTimeoutWhenNoPageRuns() {
        assertEquals("invalid_url", app.call("reader", "extract").str("error"))
        // Robolectric's web view runs no page, so an extract with a short timeout can only end in
        // the timeout error.
        assertEquals("timeout", app.call("reader", "extract", """{"url":"${AppHarness.server}/index.html","timeout":0.5}""").str("error"))
    }

    @Test
    fun backgroundKeepAlive() {
        assertEquals("true", app.call("background", "startKeepAlive").str("ok"))
        // Reads the service intent the application recorded when startKeepAlive ran.
        val started = shadowOf(app.activity.application).nextStartedService
        assertEquals(BackgroundKeepAliveService::class.java.name, started.component!!.className)
        assertEquals("true", app.call("background", "isKeepAlive").str("active"))
        // Builds the service from that same intent and runs one start command, so the service goes
        // through the path a real start would take.
        val service = Robolectric.buildService(BackgroundKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        // The service must go foreground on the notification adapter's channel.
        assertEquals(NotificationAdapter.CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)
        app.call("background", "stopKeepAlive")
        // stopKeepAlive stops the same component it started.
        assertEquals(started.component, shadowOf(app.activity.application).nextStoppedService.component)
        assertEquals("false", app.call("background", "isKeepAlive").str("active"))
    }

    @Test
    fun storeReviewAnswersFromPlayOrUnsupported() {
        // While the activity is resumed, requestReview answers with an error.
        assertNotNull(app.call("store", "requestReview").str("error"))
        app.controller.pause()
        // Once the activity is paused, the answer reports supported false instead.
        assertEquals("false", app.call("store", "requestReview").str("supported"))
        app.controller.resume()
    }

    private companion object {
        /**
         * Both constants are in milliseconds, to compare with alarm trigger times.
         */
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
    }
}
