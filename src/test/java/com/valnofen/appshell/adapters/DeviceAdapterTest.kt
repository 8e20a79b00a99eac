/*
 * Starts the app and calls the device module over the bridge. It checks that getInfo reports the
 * platform, the package and the battery, and that setStatusBarStyle changes the window's status
 * bar appearance.
 */
package com.valnofen.appshell.adapters

import android.content.Intent
import android.os.BatteryManager
import androidx.core.view.WindowCompat
import com.valnofen.english.AppHarness
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceAdapterTest {
    @Test
    fun infoReadsTheBatteryAndStatusBarStyleReachesTheWindow() {
        val app = AppHarness.start()
        // Level 45 on a scale of 50 should be reported as 45 / 50 = 0.9.
        app.activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        val info = app.call("device", "getInfo")
        assertEquals("android", info["platform"]!!.jsonPrimitive.content)
        assertEquals("com.valnofen.english", info["bundleId"]!!.jsonPrimitive.content)
        assertEquals(0.9, info["batteryLevel"]!!.jsonPrimitive.content.toDouble(), 1e-9)
        // Discharging is reported as unplugged.
        assertEquals("unplugged", info["batteryState"]!!.jsonPrimitive.content)

        assertEquals("true", app.call("device", "setStatusBarStyle", """{"style":"dark"}""")["ok"].toString())
        val window = app.activity.window
        // "dark" turns on the light-status-bar appearance, which draws dark icons.
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        app.close()
    }
}
