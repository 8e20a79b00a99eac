/*
 * Registers one handler that opens the system's app-details settings screen for this package.
 */
package com.valnofen.appshell.adapters

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonError
import com.valnofen.appshell.jsonOk

/**
 * Handles the `settings` bridge namespace: `open` shows this app's page in the system settings.
 */
class SettingsAdapter : ShellAdapter {

    override fun register(bridge: JSBridge) {
        val ctx = bridge.applicationContext
        // The package: URI selects this app, and NEW_TASK is needed because the application
        // context starts the activity.
        bridge.registerHandler("settings", "open") { _, callback ->
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                ctx.startActivity(intent)
                callback(jsonOk())
            } catch (e: Exception) {
                // A missing settings activity or any other launch error becomes an error reply
                // instead of a throw.
                callback(jsonError(e.message ?: "settings unavailable"))
            }
        }
    }
}
