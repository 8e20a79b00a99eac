/*
 * Registers three handlers on the bridge's `background` namespace that start or stop
 * BackgroundKeepAliveService and report its shared static `active` flag. These handlers set the
 * flag right after issuing the start or stop request, so `isKeepAlive` reports the last request
 * made here, not a check on the running service.
 */
package com.valnofen.appshell.adapters

import android.content.Intent
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.serialization.json.put

/**
 * BackgroundAdapter — serves the `background` bridge namespace by starting and stopping
 * a foreground service that keeps the app alive.
 */
class BackgroundAdapter : ShellAdapter {
    override fun register(bridge: JSBridge) {
        val ctx = bridge.applicationContext
        bridge.registerHandler("background", "startKeepAlive") { _, callback ->
            val intent = Intent(ctx, BackgroundKeepAliveService::class.java)
            // Uses startForegroundService because Android 8 and later require it to launch a
            // service that will run in the foreground, and the service must then call
            // startForeground soon after it starts.
            ctx.startForegroundService(intent)
            // The flag is set once the start request is issued, before the service has actually
            // run.
            BackgroundKeepAliveService.active = true
            callback(jsonObj { put("ok", true) })
        }
        bridge.registerHandler("background", "stopKeepAlive") { _, callback ->
            ctx.stopService(Intent(ctx, BackgroundKeepAliveService::class.java))
            BackgroundKeepAliveService.active = false
            callback(jsonObj { put("ok", true) })
        }
        bridge.registerHandler("background", "isKeepAlive") { _, callback ->
            callback(jsonObj { put("active", BackgroundKeepAliveService.active) })
        }
    }
}
