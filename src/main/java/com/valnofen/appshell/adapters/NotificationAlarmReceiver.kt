/*
 * Handles each fired daily alarm: it reads the schedule back from the Intent extras, posts it as a
 * notification and re-arms the same id for its next occurrence. An Intent without an id is
 * ignored. The notification number is id.hashCode(), the same number NotificationAdapter.cancel
 * dismisses, so each day's post replaces the previous one.
 */
package com.valnofen.appshell.adapters

import androidx.core.app.NotificationCompat

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires when an alarm triggers. Posts the notification, then reschedules
 * the next day's occurrence.
 */
class NotificationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(NotificationAdapter.EXTRA_ID) ?: return
        val title = intent.getStringExtra(NotificationAdapter.EXTRA_TITLE) ?: ""
        val body = intent.getStringExtra(NotificationAdapter.EXTRA_BODY) ?: ""
        // These defaults match rescheduleAll's fallback of 20:00.
        val hour = intent.getIntExtra(NotificationAdapter.EXTRA_HOUR, 20)
        val minute = intent.getIntExtra(NotificationAdapter.EXTRA_MINUTE, 0)

        NotificationAdapter.ensureChannel(context)
        val notification = NotificationCompat.Builder(context, NotificationAdapter.CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(context.applicationInfo.icon)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(id.hashCode(), notification)

        // Re-persist and schedule the next day's occurrence.
        NotificationAdapter.persistAndSchedule(context, id, title, body, hour, minute)
    }
}
