package com.valnofen.english

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import app.billing.ServerPrefs
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.ShellWebView
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the host around MainActivity under Robolectric, for the start (AppLauncher) and the tests:
 * the stub vendor server, the server URL setting, the startup provider, the main looper, and the
 * page's side of the bridge (messages in through `AppShellAndroid`, scripts out).
 *
 *     val app = AppHarness.start()
 *     val answer = app.call("storage", "set", """{"key":"a","value":"b"}""")   // {"ok":true}
 *     app.views<LoadIssueView>()
 *     app.close()
 */
class AppHarness private constructor(val controller: ActivityController<MainActivity>) {

    /** The current activity (a new instance after recreate()). */
    val activity: MainActivity get() = controller.get()

    /** The shell's web view in the current activity. */
    val webView: ShellWebView get() = views<ShellWebView>().single()

    /** The bridge the page reaches as `AppShellAndroid`. */
    val bridge: JSBridge get() = shadowOf(webView).getJavascriptInterface("AppShellAndroid") as JSBridge

    /** Every callback and event script sent to the page since start, in order. */
    val scripts: List<String> get() = ScriptRecorder.scripts.filter { it.startsWith(PREFIX) }

    private val ids = AtomicInteger()

    /**
     * Hands one raw message to `AppShellAndroid.postMessage` on a bridge thread, as the page's
     * JavaScript does; the main looper keeps running meanwhile.
     */
    fun send(message: String) {
        val bridge = bridge
        val done = bridgeThread.submit { bridge.postMessage(message) }
        waitUntil { done.isDone }
        done.get()
    }

    /** Sends `{module, action, params}` and returns the result of its `AppShell._callback`. */
    fun call(module: String, action: String, params: String = "{}", timeoutMs: Long = 10_000): JsonObject {
        val id = "h${ids.incrementAndGet()}"
        val head = "${PREFIX}_callback(\"$id\", "
        send("""{"module":"$module","action":"$action","callbackId":"$id","params":$params}""")
        check(waitUntil(timeoutMs) { scripts.any { it.startsWith(head) } }) { "no answer to $module.$action" }
        return Json.parseToJsonElement(scripts.first { it.startsWith(head) }.removePrefix(head).removeSuffix(");")).jsonObject
    }

    /** The data of each `AppShell._onEvent(name, data)` sent so far. */
    fun events(name: String): List<JsonObject> {
        val head = "${PREFIX}_onEvent(\"$name\", "
        return scripts.filter { it.startsWith(head) }
            .map { Json.parseToJsonElement(it.removePrefix(head).removeSuffix(");")).jsonObject }
    }

    /** Runs the main looper's tasks due within the next [ms] of its clock. */
    fun idle(ms: Long = 0) = tick(ms)

    /**
     * Runs the main looper, its clock following the wall clock, until [condition] holds or
     * [timeoutMs] pass, letting background work land meanwhile.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            tick(now - last)
            last = now
            if (condition()) return true
            Thread.sleep(2)
        }
        return condition()
    }

    /** The views of type [T] in the activity's window, in tree order. */
    inline fun <reified T : View> views(): List<T> = viewsIn(activity.window.decorView)

    /** The intents of the activities started since the last call, oldest first. */
    fun startedActivities(): List<Intent> {
        val app = shadowOf(activity.application)
        return generateSequence { app.nextStartedActivity }.toList().asReversed()
    }

    /** Pauses, stops and destroys the activity. */
    fun close() {
        controller.pause().stop().destroy()
        tick()
    }

    @Implements(WebView::class)
    class ScriptRecorder : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            scripts.add(script)
        }

        companion object {
            val scripts = CopyOnWriteArrayList<String>()
        }
    }

    companion object {
        private const val PREFIX = "window.AppShell && AppShell."
        private val bridgeThread = Executors.newSingleThreadExecutor { Thread(it, "JavaBridge").apply { isDaemon = true } }

        /** The views of type [T] under [root] (itself included), in tree order. */
        inline fun <reified T : View> viewsIn(root: View): List<T> = viewsIn(root, T::class.java)

        fun <T : View> viewsIn(root: View, type: Class<T>): List<T> {
            val out = mutableListOf<T>()
            fun walk(v: View) {
                if (type.isInstance(v)) out.add(type.cast(v))
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            return out
        }

        /** A web view request for [url], as the WebView hands it to its client. */
        fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = false): WebResourceRequest =
            object : WebResourceRequest {
                override fun getUrl(): Uri = Uri.parse(url)
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = gesture
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = mapOf<String, String>()
            }

        /** The stub vendor server (stubs/server) for this test JVM, serving stubs/server/client. */
        val server: String by lazy { startServer(null) }

        /** Starts another stub vendor server on [clientDir]; answers its base URL. */
        fun startServer(clientDir: File?): String {
            val server = Class.forName("VendorServer").getMethod("start", Int::class.java, String::class.java)
                .invoke(null, 0, clientDir?.path)
            return "http://127.0.0.1:" + server.javaClass.getMethod("port").invoke(server)
        }

        /**
         * Points the server URL setting at [serverUrl] (none: the app's own choice), runs the
         * startup provider and starts MainActivity with [intent].
         */
        fun start(serverUrl: String? = server, intent: Intent? = null): AppHarness {
            val app = RuntimeEnvironment.getApplication()
            if (serverUrl != null) check(ServerPrefs(app).saveServerUrl(serverUrl))
            resetProcessLifecycle()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.valnofen.english.androidx-startup")
            ScriptRecorder.scripts.clear()
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            return AppHarness(controller).also { it.tick() }
        }

        // Robolectric gives each test a new Application but keeps the statics of androidx.startup
        // and the process lifecycle: start both afresh so they follow this test's application.
        private fun resetProcessLifecycle() {
            AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            val owner = ProcessLifecycleOwner.get()
            fun set(name: String, value: Any) =
                ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
            set("registry", LifecycleRegistry(owner))
            set("startedCounter", 0)
            set("resumedCounter", 0)
            set("pauseSent", true)
            set("stopSent", true)
        }
    }

    private fun tick(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }
}
