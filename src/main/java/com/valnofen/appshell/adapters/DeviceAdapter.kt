/*
 * Exposes device facts and one window control to JavaScript through JSBridge handlers in the
 * "device" namespace. register wires five handlers. Each one reads state when it is called and
 * answers once through its callback with a JSON object. Screen and safe-area sizes are turned from
 * pixels into density-independent units by dividing by displayMetrics.density. Safe-area insets
 * and the status-bar style depend on the companion's hostActivity, which this class never assigns.
 * When it is null, insets come back as zeros and setStatusBarStyle answers with an error.
 */
package com.valnofen.appshell.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Build
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.serialization.json.put
import java.util.Locale
import java.util.TimeZone

class DeviceAdapter : ShellAdapter {

    override fun register(bridge: JSBridge) {
        val context = bridge.applicationContext

        bridge.registerHandler("device", "getInfo") { _, callback ->
            val resources = context.resources
            val dm = resources.displayMetrics
            val config = resources.configuration
            val locale = config.locales.get(0) ?: Locale.getDefault()
            // Masking keeps only the size class, and the constants rise with size, so both LARGE
            // and XLARGE screens count as tablets.
            val isTablet = (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE

            val battery = battery(context)
            val packageName = context.packageName
            val pm = context.packageManager
            @Suppress("DEPRECATION")
            val info: PackageInfo? = try { pm.getPackageInfo(packageName, 0) } catch (e: PackageManager.NameNotFoundException) { null }

            val safeArea = safeAreaInsets()

            callback(jsonObj {
                put("platform", "android")
                put("osVersion", Build.VERSION.RELEASE ?: "")
                put("model", Build.MODEL ?: "")
                put("modelName", "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}".trim())
                // Dividing pixels by density gives dp; for example, 1080 px at density 2.625 gives
                // about 411.4.
                put("screenWidth", dm.widthPixels / dm.density)
                put("screenHeight", dm.heightPixels / dm.density)
                put("screenScale", dm.density)
                put("language", locale.language ?: "")
                put("region", locale.country ?: "")
                put("timezone", TimeZone.getDefault().id)
                put("isTablet", isTablet)
                put("batteryLevel", battery.level)
                put("batteryState", battery.state)
                put("appVersion", info?.versionName ?: "")
                // longVersionCode exists only from API 28 (P), so older releases read the int
                // versionCode instead.
                put("buildNumber", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info?.longVersionCode?.toString() ?: ""
                } else {
                    @Suppress("DEPRECATION")
                    info?.versionCode?.toString() ?: ""
                })
                put("bundleId", packageName)
                // safeAreaInsets returns its values in the order top, bottom, left, right, which
                // these indices follow.
                put("safeAreaTop", safeArea[0] / dm.density)
                put("safeAreaBottom", safeArea[1] / dm.density)
                put("safeAreaLeft", safeArea[2] / dm.density)
                put("safeAreaRight", safeArea[3] / dm.density)
                put("hasDynamicIsland", false)
            })
        }

        bridge.registerHandler("device", "getSafeArea") { _, callback ->
            val density = context.resources.displayMetrics.density
            val insets = safeAreaInsets()
            callback(jsonObj {
                put("top", insets[0] / density)
                put("bottom", insets[1] / density)
                put("left", insets[2] / density)
                put("right", insets[3] / density)
            })
        }

        bridge.registerHandler("device", "getCapabilities") { _, callback ->
            val pm = context.packageManager
            callback(jsonObj {
                put("hasCamera", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                put("hasMicrophone", pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
                put("hasHaptic", true)
                // Speech recognition is reported from the microphone feature alone.
                put("hasSpeechRecognition", pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
                // FEATURE_FACE needs API 29 (Q); the && stops before querying it on older
                // releases.
                val hasFace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    pm.hasSystemFeature(PackageManager.FEATURE_FACE)
                put("hasBiometrics", pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) || hasFace)
                // Face support takes precedence, so a device with both face and fingerprint
                // reports "faceId".
                put("biometricType", when {
                    hasFace -> "faceId"
                    pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) -> "touchId"
                    else -> "none"
                })
                put("hasDynamicIsland", false)
            })
        }

        bridge.registerHandler("device", "setStatusBarStyle") { params, callback ->
            val style = params.string("style") ?: "light"
            // Without an activity there is no window to change, so the error is sent and the
            // handler returns, which keeps the callback to a single call.
            val activity = hostActivity ?: run {
                callback(jsonObj { put("error", "no host activity") })
                return@registerHandler
            }
            // Window appearance must be changed on the UI thread, and the success reply is sent
            // only after the change has been applied there.
            activity.runOnUiThread {
                val window = activity.window
                val decorView = window.decorView
                val insetsController = WindowCompat.getInsetsController(window, decorView)
                // A light status-bar appearance means dark icons, so only "dark" turns them dark;
                // "light", a missing style or any other string gives light icons.
                insetsController.isAppearanceLightStatusBars = (style == "dark")
                callback(jsonObj { put("ok", true) })
            }
        }

        bridge.registerHandler("device", "hasDynamicIsland") { _, callback ->
            callback(jsonObj { put("hasDynamicIsland", false) })
        }
    }

    // Insets in pixels, ordered top, bottom, left, right
    private fun safeAreaInsets(): IntArray {
        // Each of the three lookups falls back to all zeros, so callers can always index 0 to 3.
        val activity = hostActivity ?: return intArrayOf(0, 0, 0, 0)
        val decorView = activity.window?.decorView ?: return intArrayOf(0, 0, 0, 0)
        val rootInsets = decorView.rootWindowInsets ?: return intArrayOf(0, 0, 0, 0)
        // System bars and the display cutout; the result is raw pixels, and callers divide by
        // density.
        val insets = WindowInsetsCompat.toWindowInsetsCompat(rootInsets, decorView).getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        return intArrayOf(insets.top, insets.bottom, insets.left, insets.right)
    }

    private fun battery(context: Context): BatteryStatus {
        // Registering a null receiver returns the sticky battery intent without subscribing; if
        // there is none, the level is -1.0 and the state is "unknown".
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return BatteryStatus(-1.0, "unknown")
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // The result is a fraction, not a percent; for example, level 45 with scale 100 gives
        // 0.45, and missing or invalid extras give -1.0.
        val pct = if (level >= 0 && scale > 0) level.toDouble() / scale.toDouble() else -1.0
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val state = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            // A battery that is not charging while plugged in is still reported as "unplugged".
            BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
            else -> "unknown"
        }
        return BatteryStatus(pct, state)
    }

    companion object {
        /**
         * Volatile makes an assignment from one thread visible to handlers that read it on another
         * thread.
         */
        @Volatile
        var hostActivity: Activity? = null
    }
}
