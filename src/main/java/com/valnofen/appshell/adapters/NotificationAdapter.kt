/*
 * Schedules a daily local notification for each string id at a given local hour and minute, and
 * exposes getStatus, requestPermission, scheduleDaily, cancel and cancelAll to the JavaScript
 * bridge. Each schedule is stored as one object in a JSON array under the "items" key in private
 * SharedPreferences. It is then armed as a one-shot AlarmManager broadcast to
 * NotificationAlarmReceiver, which posts the notification and calls persistAndSchedule again for
 * the next day. NotificationBootReceiver replays the stored list through rescheduleAll. The
 * alarm's action string, its PendingIntent request code and the posted notification number all
 * come from the same id, so scheduling, cancelling and posting must keep deriving them the same
 * way.
 */
package com.valnofen.appshell.adapters

import androidx.core.content.ContextCompat
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.int
import com.valnofen.appshell.jsonError
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

/**
 * Daily local notifications at a fixed local hour and minute. Uses
 * AlarmManager for scheduling, NotificationBootReceiver for re-arm on reboot.
 */
class NotificationAdapter : ShellAdapter {
    companion object {
        /**
         * The receiver posts to this channel. ensureChannel creates it only once, so later changes
         * to the name or importance here do not alter a channel that already exists on the device.
         */
        const val CHANNEL_ID = "appshell_default"
        const val CHANNEL_NAME = "Notifications"

        // Extras keys
        const val EXTRA_ID = "appshell_notif_id"
        /**
         * These keys carry the whole schedule inside the alarm Intent, so the receiver can post
         * and re-arm without reading preferences.
         */
        const val EXTRA_TITLE = "appshell_notif_title"
        const val EXTRA_BODY = "appshell_notif_body"
        const val EXTRA_HOUR = "appshell_notif_hour"
        const val EXTRA_MINUTE = "appshell_notif_minute"

        /**
         * Name of the SharedPreferences file; its "items" key holds a JSON array of objects with
         * id, title, body, hour and minute.
         */
        const val PREFS = "appshell_notifications"

        /**
         * Returns early when the channel already exists, so it can be called on every register and
         * on every fired alarm.
         */
        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            nm.createNotificationChannel(channel)
        }

        /**
         * Below API 33 there is no runtime permission for posting notifications, so this returns
         * true; from API 33 on, it reports whether POST_NOTIFICATIONS is granted.
         */
        fun isAuthorized(ctx: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        }

        /**
         * Writes the entry to preferences first, then arms the alarm. The alarm receiver also
         * calls this, which rewrites the same entry and arms the next day's occurrence.
         */
        fun persistAndSchedule(
            ctx: Context,
            id: String,
            title: String,
            body: String,
            hour: Int,
            minute: Int
        ) {
            persist(ctx, id, title, body, hour, minute)
            schedule(ctx, id, title, body, hour, minute)
        }

        private fun schedule(
            ctx: Context,
            id: String,
            title: String,
            body: String,
            hour: Int,
            minute: Int
        ) {
            // The extras make the alarm self-contained: NotificationAlarmReceiver rebuilds both
            // the notification and the next schedule from them alone.
            val intent = alarmIntent(ctx, id).apply {
                putExtra(EXTRA_ID, id)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
                putExtra(EXTRA_HOUR, hour)
                putExtra(EXTRA_MINUTE, minute)
            }
            // The per-id action and the request code id.hashCode() identify this PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching one, and setting an alarm with
            // the same PendingIntent replaces the earlier alarm, so rescheduling an id overwrites
            // its previous alarm instead of adding a second one.
            val pending = PendingIntent.getBroadcast(
                ctx,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val now = Calendar.getInstance()
            // Today's date at hour:minute:00.000 in the device's default time zone.
            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // A target at or before now moves to tomorrow. Example: at 21:30 with hour 20 and
            // minute 0, today 20:00 has passed, so the alarm is set for tomorrow at 20:00; at
            // 19:00 it stays today.
            if (next.timeInMillis <= now.timeInMillis) {
                next.add(Calendar.DAY_OF_YEAR, 1)
            }
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Try exact; if the OS denies SCHEDULE_EXACT_ALARM (Android 12+ without
            // the permission granted by the user), fall back to inexact so we don't crash.
            try {
                // canScheduleExactAlarms exists only from API 31, hence the version check. When
                // exact alarms are not allowed, an inexact while-idle alarm is used and delivery
                // time may drift.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !am.canScheduleExactAlarms()
                ) {
                    am.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        next.timeInMillis,
                        pending
                    )
                } else {
                    am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        next.timeInMillis,
                        pending
                    )
                }
            } catch (_: SecurityException) {
                am.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    next.timeInMillis,
                    pending
                )
            }
        }

        /**
         * Removes the stored entry first, so rescheduleAll will not restore it. FLAG_NO_CREATE
         * returns null when no matching PendingIntent exists, so the alarm is cancelled only if
         * one is found. Any posted notification with the id-derived number is dismissed either
         * way.
         */
        fun cancel(ctx: Context, id: String) {
            removePersisted(ctx, id)
            val intent = alarmIntent(ctx, id)
            val pending = PendingIntent.getBroadcast(
                ctx,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pending != null) {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pending)
                // Cancelling the PendingIntent itself as well makes a later FLAG_NO_CREATE lookup
                // for this id return null.
                pending.cancel()
            }
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(id.hashCode())
        }

        /**
         * Cancels the alarm of each stored entry, then clears the stored list and every
         * notification posted by the app, whatever its id.
         */
        fun cancelAll(ctx: Context) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = prefs.getString("items", null)
            if (raw != null) {
                try {
                    val arr = JSONArray(raw)
                    for (i in 0 until arr.length()) {
                        val id = arr.getJSONObject(i).optString("id")
                        val intent = alarmIntent(ctx, id)
                        val pending = PendingIntent.getBroadcast(
                            ctx,
                            id.hashCode(),
                            intent,
                            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                        ) ?: continue
                        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        am.cancel(pending)
                        pending.cancel()
                    }
                } catch (_: Exception) {}
            }
            // This runs even when parsing failed above, so the stored list is cleared in every
            // case.
            prefs.edit().remove("items").apply()
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancelAll()
        }

        /**
         * Re-arms each stored entry without rewriting preferences. A missing title or body becomes
         * empty, and a missing hour or minute falls back to 20:00. An entry without an id throws,
         * which stops the loop at that entry.
         */
        fun rescheduleAll(ctx: Context) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Nothing stored means nothing to re-arm.
            val raw = prefs.getString("items", null) ?: return
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val id = obj.getString("id")
                    val title = obj.optString("title", "")
                    val body = obj.optString("body", "")
                    val hour = obj.optInt("hour", 20)
                    val minute = obj.optInt("minute", 0)
                    schedule(ctx, id, title, body, hour, minute)
                }
            } catch (_: Exception) {}
        }

        /**
         * Copies every entry whose id differs, then appends the new one, so this id ends up with
         * exactly one entry, at the end of the array. Stored JSON that cannot be parsed is treated
         * as an empty list and overwritten.
         */
        private fun persist(
            ctx: Context,
            id: String,
            title: String,
            body: String,
            hour: Int,
            minute: Int
        ) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val arr = try {
                JSONArray(prefs.getString("items", "[]") ?: "[]")
            } catch (_: Exception) {
                JSONArray()
            }
            // Remove existing entry with this id
            val filtered = JSONArray()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                if (obj.optString("id") != id) filtered.put(obj)
            }
            filtered.put(JSONObject().apply {
                put("id", id)
                put("title", title)
                put("body", body)
                put("hour", hour)
                put("minute", minute)
            })
            prefs.edit().putString("items", filtered.toString()).apply()
        }

        /**
         * Unlike persist, stored JSON that cannot be parsed leaves preferences untouched here.
         */
        private fun removePersisted(ctx: Context, id: String) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val arr = try {
                JSONArray(prefs.getString("items", "[]") ?: "[]")
            } catch (_: Exception) {
                return
            }
            val filtered = JSONArray()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                if (obj.optString("id") != id) filtered.put(obj)
            }
            prefs.edit().putString("items", filtered.toString()).apply()
        }

        /**
         * The action embeds the id, so Intents for different ids differ under Intent.filterEquals,
         * which ignores extras. This keeps their PendingIntents apart even if their request codes
         * coincide.
         */
        private fun alarmIntent(ctx: Context, id: String): Intent {
            return Intent(ctx, NotificationAlarmReceiver::class.java).apply {
                action = "com.valnofen.appshell.NOTIFY.$id"
            }
        }
    }

    /**
     * Creates the channel up front, then registers five handlers under "notifications". Each
     * handler captures the application context and replies through its callback with a JSON
     * object.
     */
    override fun register(bridge: JSBridge) {
        val ctx = bridge.applicationContext
        ensureChannel(ctx)
        bridge.registerHandler("notifications", "getStatus", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                callback(buildStatus(ctx))
            }
        })
        bridge.registerHandler("notifications", "requestPermission", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                // No permission request is made here; only the current state is reported.
                val granted = isAuthorized(ctx)
                callback(jsonObj { put("ok", true); put("granted", granted) })
            }
        })
        bridge.registerHandler("notifications", "scheduleDaily", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                val id = params.string("id")
                // The id keys the stored entry, the alarm and the notification, so a missing or
                // empty id returns missing_id and nothing is changed.
                if (id.isNullOrEmpty()) { callback(jsonError("missing_id")); return }
                val title = params.string("title") ?: ""
                val body = params.string("body") ?: ""
                // A missing hour becomes 20, and an out-of-range value is pinned: 25 becomes 23
                // and -3 becomes 0. Minute works the same way with 0..59 and default 0. The reply
                // echoes the clamped values.
                val hour = params.int("hour").clamp(0, 23, default = 20)
                val minute = params.int("minute").clamp(0, 59, default = 0)
                persistAndSchedule(ctx, id, title, body, hour, minute)
                callback(jsonObj { put("ok", true); put("id", id); put("hour", hour); put("minute", minute) })
            }
        })
        bridge.registerHandler("notifications", "cancel", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                val id = params.string("id")
                if (id.isNullOrEmpty()) { callback(jsonError("missing_id")); return }
                // The reply is ok even when no entry or alarm existed for this id.
                cancel(ctx, id)
                callback(jsonObj { put("ok", true) })
            }
        })
        bridge.registerHandler("notifications", "cancelAll", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                cancelAll(ctx)
                callback(jsonObj { put("ok", true) })
            }
        })
    }

    private fun buildStatus(ctx: Context): JsonObject {
        val authorized = isAuthorized(ctx)
        val status = when {
            authorized -> "authorized"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> "denied"
            else -> "authorized" // pre-Tiramisu always granted
        }
        // authorized mirrors isAuthorized, and status gives the same answer as a string.
        return jsonObj { put("status", status); put("authorized", authorized) }
    }

    /**
     * A null value takes the default and is then clamped like any other value. Example: 30 with
     * min 0 and max 23 gives minOf(23, 30) = 23, then maxOf(0, 23) = 23.
     */
    private fun Int?.clamp(min: Int, max: Int, default: Int): Int {
        val v = this ?: default
        return maxOf(min, minOf(max, v))
    }

    /**
     * The adapter holds no resources of its own; scheduled alarms and stored entries stay in place
     * after teardown.
     */
    override fun teardown() { super.teardown() }
}
