/*
 * Registers one handler that opens a URL outside the web view. hostActivity lives in the companion
 * object and is volatile, so all instances share it and handlers on any thread see its latest
 * value. Each call answers exactly once: ok after either launch path succeeds, an error otherwise.
 */
package com.valnofen.appshell.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonError
import com.valnofen.appshell.jsonOk
import com.valnofen.appshell.string

/**
 * Handles the `browser` bridge namespace: `open {url}` shows the URL in a Custom Tab, falling back
 * to a plain VIEW intent, on [hostActivity] when one is resumed, else from the application.
 */
class BrowserAdapter : ShellAdapter {

    override fun register(bridge: JSBridge) {
        val ctx = bridge.applicationContext
        bridge.registerHandler("browser", "open") { params, callback ->
            val url = params.string("url")
            // Both null and empty URLs are refused.
            if (url.isNullOrEmpty()) {
                callback(jsonError("url is required"))
                return@registerHandler
            }
            val uri = Uri.parse(url)
            val launcher: Context = hostActivity ?: ctx
            try {
                val custom = CustomTabsIntent.Builder().setShowTitle(true).build()
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                if (launcher !is Activity) custom.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                custom.launchUrl(launcher, uri)
            } catch (e: Exception) {
                Log.w(TAG, "Custom Tab failed, falling back to VIEW intent", e)
                try {
                    // The fallback always adds NEW_TASK, whichever context launches it; only its
                    // failure becomes an error reply.
                    launcher.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e2: Exception) {
                    callback(jsonError(e2.message ?: "no handler for $url"))
                    return@registerHandler
                }
            }
            callback(jsonOk())
        }
    }

    companion object {
        private const val TAG = "AppShellBrowser"

        @Volatile
        var hostActivity: Activity? = null
    }
}
