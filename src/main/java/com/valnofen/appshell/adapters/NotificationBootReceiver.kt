/*
 * Replays every stored schedule through NotificationAdapter.rescheduleAll when the device finishes
 * booting, including the quick-boot action, or when this app's package is replaced; other actions
 * are ignored.
 */
package com.valnofen.appshell.adapters

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Re-arms daily notifications after a device reboot or package update. */
class NotificationBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> NotificationAdapter.rescheduleAll(context)
        }
    }
}
