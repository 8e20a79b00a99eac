/*
 * Starts MainActivity through AppHarness and checks the shell's own behaviour end to end: the
 * launch overlay, seeding and updating the client files, load errors with retry, the hidden server
 * URL switcher, link routing, appearance and console bridging, and the Play update check. Each
 * test calls start(), which keeps the harness in app so that the @After close always shuts it
 * down. Web view callbacks are driven by calling the installed WebViewClient directly, with
 * requests built by AppHarness.request, because Robolectric's web view loads nothing itself.
 */
package com.valnofen.english

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.valnofen.appshell.ui.LaunchOverlayView
import com.valnofen.appshell.ui.LoadIssueView
import com.valnofen.appshell.ui.ServerUrlSwitcherSheet
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The shell's features, each through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: AppHarness

    private fun start(): AppHarness = AppHarness.start().also { app = it }

    @After
    fun close() = app.close()

    /**
     * The client MainActivity installed on its web view, read back through the shadow.
     */
    private val client: WebViewClient get() = shadowOf(app.webView).webViewClient

    /**
     * A minimal error carrying only a code and a description, as onReceivedError receives it.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    @Test
    fun startShowsTheShellUnderTheLaunchOverlayUntilThePageIsReady() {
        start()
        // The shell loads its page from the appshell scheme.
        assertEquals("appshell://app/index.html", shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.views<LaunchOverlayView>().single().getChildAt(0) is ImageView)
        // Once the page reports ready, the overlay is removed, which takes one idle of the main
        // looper.
        assertEquals("true", app.call("launchScreen", "ready")["ok"].toString())
        app.idle()
        assertTrue(app.views<LaunchOverlayView>().isEmpty())
    }

    @Test
    fun bundledClientSeedsTheClientDirAndTheServerManifestUpdatesIt() {
        app = AppHarness.start("${AppHarness.server}/nowhere") // no manifest there: the bundled client alone
        val dir = File(app.activity.filesDir, "appshell_client")
        // The condition never holds, so this simply runs the looper for half a second while the
        // client dir is seeded.
        app.waitUntil(500) { false }
        assertTrue(File(dir, "index.html").readText().contains("<p>Valnofen English</p>"))
        // The manifest URL does not exist, so the directory holds only the bundled files and no
        // app.js.
        assertFalse(File(dir, "app.js").exists())
        app.close()
        // Started again on the real stub server, whose manifest lists app.js.
        start()
        // A reload marks the end of the update, after which app.js has been copied in.
        assertTrue(app.waitUntil { shadowOf(app.webView).reloadInvocations > 0 })
        assertEquals(File("stubs/server/client/app.js").readText(), File(dir, "app.js").readText())
        // The requested name carries an extra dotted segment, yet the file served is app.js from
        // the client dir.
        val served = client.shouldInterceptRequest(app.webView, AppHarness.request("appshell://app/app.0123456789abcdef.js"))!!
        assertEquals(File(dir, "app.js").readText(), served.data.readBytes().decodeToString())
    }

    @Test
    fun loadIssueShowsItsViewAndRetryReloads() {
        start()
        // The update reload at start is waited out first, so the count below is a stable baseline.
        app.waitUntil { shadowOf(app.webView).reloadInvocations > 0 }
        val reloads = shadowOf(app.webView).reloadInvocations
        client.onReceivedError(app.webView, AppHarness.request("appshell://app/index.html"), error(WebViewClient.ERROR_HOST_LOOKUP))
        val issue = app.views<LoadIssueView>().single()
        // A host lookup failure shows as No connection in the view's first child.
        assertEquals("No connection", (issue.getChildAt(0) as TextView).text)
        (issue.getChildAt(2) as Button).performClick()
        // Pressing retry removes the view and reloads the page exactly once.
        assertTrue(app.views<LoadIssueView>().isEmpty())
        assertEquals(reloads + 1, shadowOf(app.webView).reloadInvocations)
    }

    @Test
    fun fiveThreeFingerTapsOpenTheSwitcherWhoseSaveRecreatesOnTheNewUrl() {
        start()
        fun openSheet(): ServerUrlSwitcherSheet {
            // On a device the web view takes the touches (Robolectric's doesn't), so they go to it.
            repeat(5) { threeFingerTap().forEach(app.webView::dispatchTouchEvent) }
            app.idle()
            // The sheet is a child fragment of the activity's single fragment.
            return app.activity.supportFragmentManager.fragments.single().childFragmentManager.fragments.single() as ServerUrlSwitcherSheet
        }
        openSheet()
        // Rotated while the sheet shows: the activity comes back on its shell, the sheet closed.
        app.controller.recreate()
        app.idle()
        // After recreate the child fragment manager is empty: the open sheet did not survive.
        assertTrue(app.activity.supportFragmentManager.fragments.single().childFragmentManager.fragments.isEmpty())
        val first = app.activity
        val sheet = openSheet()
        val dialog = sheet.requireDialog()
        val other = AppHarness.startServer(null)
        val input = AppHarness.viewsIn<EditText>(dialog.window!!.decorView).single()
        input.setText("ftp://nowhere")
        AppHarness.viewsIn<Button>(dialog.window!!.decorView).first { it.text == "Save" }.performClick()
        // A non-http URL is rejected, so the dialog stays open and the activity is not recreated.
        assertTrue(dialog.isShowing)
        input.setText("$other/")
        AppHarness.viewsIn<Button>(dialog.window!!.decorView).first { it.text == "Save" }.performClick()
        app.idle()
        // A valid URL makes Save recreate the activity, so the current activity is a new instance.
        assertNotSame(first, app.activity)
        // The URL was saved with a trailing slash but is answered without it.
        assertEquals(other, app.call("serverURL", "get")["url"]!!.jsonPrimitive.content)
        // An invalid URL sent through the bridge answers ok false.
        assertEquals("false", app.call("serverURL", "set", """{"url":"nope"}""")["ok"].toString())
    }

    @Test
    fun navigationKeepsAllowedHostsAndSendsTheRestOutside() {
        start()
        // Drains earlier starts so the checks below see only starts made by these navigations.
        app.startedActivities()
        // False keeps the navigation inside the web view for this allowed host.
        assertFalse(client.shouldOverrideUrlLoading(app.webView, AppHarness.request("https://english.vendor.example/a")))
        assertTrue(client.shouldOverrideUrlLoading(app.webView, AppHarness.request("https://elsewhere.example/")))
        // A navigation to another host without a gesture is blocked, but nothing is opened outside
        // either.
        assertTrue(app.startedActivities().isEmpty())
        assertTrue(client.shouldOverrideUrlLoading(app.webView, AppHarness.request("https://elsewhere.example/", gesture = true)))
        assertTrue(client.shouldOverrideUrlLoading(app.webView, AppHarness.request("mailto:a@b.example")))
        // Only the tapped link and the mailto link were handed to outside activities, in that
        // order.
        assertEquals(listOf("https://elsewhere.example/", "mailto:a@b.example"), app.startedActivities().map { it.dataString })
    }

    @Test
    fun appearanceKeepsTheColourUnknownActionsAnswerAndConsoleReachesTheLog() {
        start()
        assertEquals("true", app.call("appearance", "setBackgroundColor", """{"color":"#112233","style":"dark"}""")["ok"].toString())
        val prefs = app.activity.getSharedPreferences("appshell_prefs", Context.MODE_PRIVATE)
        // The colour and style are both kept in the shell's preferences.
        assertEquals("#112233" to "dark", prefs.getString("appearance_background_color", null) to prefs.getString("appearance_style", null))
        // A value that is not a colour answers an error and is not stored.
        assertTrue(app.call("appearance", "setBackgroundColor", """{"color":"teal-ish"}""").containsKey("error"))
        assertEquals("\"unknown action: nope.x\"", app.call("nope", "x")["error"].toString())
        app.bridge.postLog("warn", "from the page")
        // postLog maps the page's level onto the Android log, so warn arrives at WARN under the
        // AppShellJS tag.
        assertTrue(ShadowLog.getLogsForTag("AppShellJS").any { it.type == Log.WARN && it.msg == "from the page" })
    }

    @Test
    fun playUpdateCheckRunsAtStart() {
        start()
        app.idle(1000)
        // The PlayCore log tag shows that the update check ran.
        assertTrue(ShadowLog.getLogs().any { it.tag == "PlayCore" })
    }

    @Test
    fun playUpdateCheckIsSkippedInADebuggableApp() {
        // Marks the application as debuggable before start, so the check is skipped and nothing is
        // logged under PlayCore.
        RuntimeEnvironment.getApplication().applicationInfo.flags += ApplicationInfo.FLAG_DEBUGGABLE
        start()
        app.idle(1000)
        assertFalse(ShadowLog.getLogs().any { it.tag == "PlayCore" })
    }

    /** A three-finger tap as the screen reports it: the fingers go down one by one, then up. */
    private fun threeFingerTap(): List<MotionEvent> {
        // All six events share one time, so the gesture has no duration.
        val t = SystemClock.uptimeMillis()
        fun event(action: Int, index: Int, pointers: Int): MotionEvent {
            val props = Array(pointers) { i -> MotionEvent.PointerProperties().apply { id = i } }
            val coords = Array(pointers) { i -> MotionEvent.PointerCoords().apply { x = 10f * (i + 1); y = 10f } }
            // Puts the pointer index into the action bits. Example: ACTION_POINTER_DOWN with index
            // 2 becomes ACTION_POINTER_DOWN or (2 shl 8).
            val masked = action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            // Each event carries every pointer that is down at that moment, each with its own id
            // and x position.
            return MotionEvent.obtain(t, t, masked, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        return listOf(event(MotionEvent.ACTION_DOWN, 0, 1), event(MotionEvent.ACTION_POINTER_DOWN, 1, 2),
            event(MotionEvent.ACTION_POINTER_DOWN, 2, 3), event(MotionEvent.ACTION_POINTER_UP, 2, 3),
            event(MotionEvent.ACTION_POINTER_UP, 1, 2), event(MotionEvent.ACTION_UP, 0, 1))
    }
}
