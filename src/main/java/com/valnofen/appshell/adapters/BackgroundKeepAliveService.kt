package com.valnofen.appshell.adapters

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service started by BackgroundAdapter to keep the app alive; it shows an ongoing
 * notification on [NotificationAdapter.CHANNEL_ID] until stopService ends it.
 */
class BackgroundKeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On Android 8 and later a notification needs an existing channel, so ensure it first.
        NotificationAdapter.ensureChannel(this)
        val notification = NotificationCompat.Builder(this, NotificationAdapter.CHANNEL_ID)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground promptly.
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY makes the system recreate a killed service with a null intent;
        // onStartCommand handles that.
        return START_STICKY
    }

    companion object {
        /**
         * startForeground rejects an id of 0.
         */
        private const val NOTIFICATION_ID = 0x4b41

        /** What BackgroundAdapter last asked for; see its comment. */
        @Volatile
        var active: Boolean = false
    }
}
