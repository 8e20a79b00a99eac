/*
 * Maps the JavaScript calls haptic.impact and haptic.notification to vibrations on the device.
 * Each handler builds a VibrationEffect from a string argument, with a default when the argument
 * is missing. It plays the effect through vibrate and replies {"ok":true}, or replies
 * {"supported":false} when building the effect throws. The reply does not say whether the device
 * actually vibrated.
 */
package com.valnofen.appshell.adapters

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import kotlinx.serialization.json.put

/**
 * haptic.impact / haptic.notification.
 */
class HapticAdapter : ShellAdapter {
    override fun register(bridge: JSBridge) {
        // The application context is captured once at registration and used for every vibration.
        val context = bridge.applicationContext

        bridge.registerHandler("haptic", "impact") { args, cb ->
            val style = args.string("style") ?: "medium"
            val effect = impactEffect(style)
            if (effect == null) {
                cb(jsonObj { put("supported", false) })
            } else {
                vibrate(context, effect)
                cb(jsonObj { put("ok", true) })
            }
        }

        bridge.registerHandler("haptic", "notification") { args, cb ->
            val type = args.string("type") ?: "success"
            val effect = notificationEffect(type)
            if (effect == null) {
                cb(jsonObj { put("supported", false) })
            } else {
                vibrate(context, effect)
                cb(jsonObj { put("ok", true) })
            }
        }
    }

    private fun impactEffect(style: String): VibrationEffect? {
        // Durations are in milliseconds and amplitudes use the 1–255 scale. Unknown styles get 15
        // ms at 160.
        val (duration, amplitude) = when (style) {
            "light" -> Pair(10L, 80)
            "heavy" -> Pair(25L, 255)
            "rigid" -> Pair(12L, 220)
            "soft" -> Pair(15L, 100)
            else -> Pair(15L, 160)
        }
        // Any exception while building the effect yields null, which the handler reports as
        // supported:false.
        return try {
            VibrationEffect.createOneShot(duration, amplitude)
        } catch (_: Exception) { null }
    }

    private fun notificationEffect(type: String): VibrationEffect? {
        return try {
            // Timings alternate between off and on in milliseconds, with matching amplitudes, and
            // -1 means the pattern does not repeat. For example, warning plays 30 ms at 180, then
            // 80 ms of silence, then 30 ms at 180.
            when (type) {
                "warning" -> VibrationEffect.createWaveform(
                    longArrayOf(0, 30, 80, 30),
                    intArrayOf(0, 180, 0, 180),
                    -1
                )
                "error" -> VibrationEffect.createWaveform(
                    longArrayOf(0, 40, 60, 40, 60, 40),
                    intArrayOf(0, 255, 0, 255, 0, 255),
                    -1
                )
                else -> VibrationEffect.createWaveform(
                    longArrayOf(0, 20, 80, 30),
                    intArrayOf(0, 120, 0, 200),
                    -1
                )
            }
        } catch (_: Exception) { null }
    }

    private fun vibrate(context: Context, effect: VibrationEffect) {
        // API 31 and later use the VibratorManager's default vibrator. Earlier versions use the
        // deprecated vibrator service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                    as? android.os.VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // With no vibrator this does nothing, yet the handler still replies ok.
        vibrator?.let {
            if (it.hasVibrator()) it.vibrate(effect)
        }
    }
}
