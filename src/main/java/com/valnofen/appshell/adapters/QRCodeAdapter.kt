/*
 * Lets JavaScript start a QR scan: the "qrcode"/"scan" handler stores the JS callback and launches
 * a scan Intent on the host Activity's UI thread. The host must forward onActivityResult to
 * handleActivityResult, which sends the scanned text or a "cancelled" error to the stored callback
 * and clears it. Only one scan can be pending at a time.
 */
package com.valnofen.appshell.adapters

import android.app.Activity
import android.content.Intent

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import com.google.zxing.integration.android.IntentIntegrator
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

class QRCodeAdapter : ShellAdapter {

    companion object {
        /**
         * Set by the host; while null, scan requests get a "no_activity" error.
         */
        @Volatile var hostActivity: Activity? = null
        @Volatile private var pendingScanCb: ((JsonObject) -> Unit)? = null

        /** Request code for the scan Intent. */
        const val REQUEST_CODE = 41228

        /**
         * Route onActivityResult here from the host Activity.
         * Returns true if the request was ours and consumed; false otherwise.
         */
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            if (requestCode != REQUEST_CODE) return false

            // A result with our request code but no pending callback is still reported as
            // consumed.
            val cb = pendingScanCb ?: return true
            pendingScanCb = null

            // The parser only accepts the library's own request code, so pass that one.
            val r = data?.let { IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, it) }

            cb(jsonObj {
                // Null result data and null contents both produce the "cancelled" error.
                if (r?.contents != null) {
                    put("text", r.contents)
                } else {
                    put("error", "cancelled")
                }
            })
            return true
        }
    }

    override fun register(bridge: JSBridge) {
        bridge.registerHandler("qrcode", "scan", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                val activity = hostActivity
                if (activity == null) {
                    callback(jsonObj { put("error", "no_activity") }); return
                }
                // A second request is rejected instead of replacing the pending callback.
                if (pendingScanCb != null) {
                    callback(jsonObj { put("error", "already_scanning") }); return
                }

                pendingScanCb = callback

                activity.runOnUiThread {
                    IntentIntegrator(activity)
                        .setPrompt("")
                        .setBeepEnabled(false)
                        .setOrientationLocked(false)
                        .setRequestCode(REQUEST_CODE)
                        .initiateScan()
                }

            }
        })
    }

}
