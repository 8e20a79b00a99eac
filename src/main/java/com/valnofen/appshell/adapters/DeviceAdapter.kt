package com.valnofen.appshell.adapters

import L.LightBarsController
import L.LightBarsControllerApi30
import L.LightBarsControllerApi35
import L.k0_2
import S2.BatteryStatus
import V0.JsonFields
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
import f2.DecorViewHelper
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
            // Large and extra-large screen layouts count as tablets, since the size bits are
            // compared with >= SIZE_LARGE.
            val isTablet = (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE

            val battery = battery(context)
            val packageName = context.packageName
            val pm = context.packageManager
            // A missing package info leaves appVersion and buildNumber as empty strings instead of
            // failing the call.
            @Suppress("DEPRECATION")
            val info: PackageInfo? = try { pm.getPackageInfo(packageName, 0) } catch (e: PackageManager.NameNotFoundException) { null }

            val safeArea = safeAreaInsets()

            callback(jsonObj {
                JsonFields.putString("platform", "android", this)
                JsonFields.putString("osVersion", Build.VERSION.RELEASE ?: "", this)
                JsonFields.putString("model", Build.MODEL ?: "", this)
                JsonFields.putString("modelName", "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}".trim(), this)
                // Sizes are divided by density to give density-independent units, for example 1080
                // px at density 2.75 gives about 392.7.
                JsonFields.putNumber(this, "screenWidth", dm.widthPixels / dm.density)
                JsonFields.putNumber(this, "screenHeight", dm.heightPixels / dm.density)
                JsonFields.putNumber(this, "screenScale", dm.density)
                JsonFields.putString("language", locale.language ?: "", this)
                JsonFields.putString("region", locale.country ?: "", this)
                JsonFields.putString("timezone", TimeZone.getDefault().id, this)
                JsonFields.putBoolean(this, "isTablet", isTablet)
                JsonFields.putNumber(this, "batteryLevel", battery.level)
                JsonFields.putString("batteryState", battery.state, this)
                JsonFields.putString("appVersion", info?.versionName ?: "", this)
                // From API 28 the full long version code is reported; older releases use the int
                // versionCode.
                JsonFields.putString("buildNumber", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info?.longVersionCode?.toString() ?: ""
                } else {
                    @Suppress("DEPRECATION")
                    info?.versionCode?.toString() ?: ""
                }, this)
                JsonFields.putString("bundleId", packageName, this)
                JsonFields.putNumber(this, "safeAreaTop", safeArea[0] / dm.density)
                JsonFields.putNumber(this, "safeAreaBottom", safeArea[1] / dm.density)
                JsonFields.putNumber(this, "safeAreaLeft", safeArea[2] / dm.density)
                JsonFields.putNumber(this, "safeAreaRight", safeArea[3] / dm.density)
                JsonFields.putBoolean(this, "hasDynamicIsland", false)
            })
        }

        bridge.registerHandler("device", "getSafeArea") { _, callback ->
            val density = context.resources.displayMetrics.density
            val insets = safeAreaInsets()
            callback(jsonObj {
                JsonFields.putNumber(this, "top", insets[0] / density)
                JsonFields.putNumber(this, "bottom", insets[1] / density)
                JsonFields.putNumber(this, "left", insets[2] / density)
                JsonFields.putNumber(this, "right", insets[3] / density)
            })
        }

        bridge.registerHandler("device", "getCapabilities") { _, callback ->
            val pm = context.packageManager
            callback(jsonObj {
                JsonFields.putBoolean(this, "hasCamera", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                JsonFields.putBoolean(this, "hasMicrophone", pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
                JsonFields.putBoolean(this, "hasHaptic", true)
                JsonFields.putBoolean(this, "hasSpeechRecognition", pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
                // Face hardware is only checked from API 29, so older devices report fingerprint
                // or none.
                val hasFace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    pm.hasSystemFeature(PackageManager.FEATURE_FACE)
                JsonFields.putBoolean(this, "hasBiometrics", pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) || hasFace)
                // Face takes precedence over fingerprint when a device has both.
                JsonFields.putString("biometricType", when {
                    hasFace -> "faceId"
                    pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) -> "touchId"
                    else -> "none"
                }, this)
                JsonFields.putBoolean(this, "hasDynamicIsland", false)
            })
        }

        bridge.registerHandler("device", "setStatusBarStyle") { params, callback ->
            val style = params.string("style") ?: "light"
            // Without a registered host activity the call reports an error and stops; no window is
            // touched.
            val activity = hostActivity ?: run {
                callback(jsonObj { JsonFields.putString("error", "no host activity", this) })
                return@registerHandler
            }
            // Window appearance is changed on the UI thread, so the success callback fires from
            // there, after the change is applied.
            activity.runOnUiThread {
                val window = activity.window
                val decorView = window.decorView
                // The controller is chosen by API level: 35 and above, 30 to 34, and older
                // releases each get their own implementation.
                val insetsController = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    LightBarsControllerApi35(window, DecorViewHelper(decorView))
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    LightBarsControllerApi30(window, DecorViewHelper(decorView))
                } else {
                    LightBarsController(window, DecorViewHelper(decorView))
                }
                // A "dark" style sets light-appearance status bars, which draw dark icons; any
                // other value, including the "light" default, clears it.
                insetsController.isAppearanceLightStatusBars = (style == "dark")
                callback(jsonObj { JsonFields.putBoolean(this, "ok", true) })
            }
        }

        bridge.registerHandler("device", "hasDynamicIsland") { _, callback ->
            callback(jsonObj { JsonFields.putBoolean(this, "hasDynamicIsland", false) })
        }
    }

    // Insets in pixels, ordered top, bottom, left, right
    private fun safeAreaInsets(): IntArray {
        // Each early return yields zero insets, so a missing activity, window or attached root
        // insets reads as no safe area rather than an error.
        val activity = hostActivity ?: return intArrayOf(0, 0, 0, 0)
        val decorView = activity.window?.decorView ?: return intArrayOf(0, 0, 0, 0)
        val rootInsets = decorView.rootWindowInsets ?: return intArrayOf(0, 0, 0, 0)
        // The mask 135 and the fields a to d are used as they stand; the result is raw pixels, and
        // callers divide by density.
        val insets = k0_2.g(decorView, rootInsets).a.f(135)
        // Reorders the inset fields into the top, bottom, left, right order that callers index by
        // position.
        return intArrayOf(insets.b, insets.d, insets.a, insets.c)
    }

    private fun battery(context: Context): BatteryStatus {
        // Registering a null receiver only reads the sticky battery broadcast, so nothing has to
        // be unregistered afterwards.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return BatteryStatus(-1.0, "unknown")
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Level is a fraction of scale, not a percent: level 45 with scale 50 gives 0.9. A missing
        // or non-positive scale yields -1.0, the same sentinel used when no battery broadcast is
        // available.
        val pct = if (level >= 0 && scale > 0) level.toDouble() / scale.toDouble() else -1.0
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val state = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            // Discharging and not-charging are both reported as "unplugged", so a consumer cannot
            // tell them apart.
            BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
            else -> "unknown"
        }
        return BatteryStatus(pct, state)
    }

    companion object {
        /**
         * Volatile because the activity is set from elsewhere and read from bridge handler
         * threads; it may be null at any time.
         */
        @Volatile
        var hostActivity: Activity? = null
    }
}
