/*
 * Carries JSON requests from page JavaScript to native handlers and sends replies and events back
 * into the page. A request reaches postMessage, is checked, and goes to the handler registered
 * under "module.action". The handler's result is written into a script calling AppShell._callback
 * with the request's callbackId. sendEvent uses the same path to AppShell._onEvent. Nothing
 * reaches the page until attach has stored a WebView; after detach, or once the view is garbage
 * collected, replies are dropped.
 */
package com.valnofen.appshell

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.json.JSONException

class JSBridge(private val context: Context) {

    /**
     * A handler may call the callback later; the callbackId is captured, so a late reply still
     * reaches the right request. A thrown exception becomes an error reply.
     */
    fun interface Handler {
        @Throws(JSONException::class)
        fun invoke(params: JsonObject, callback: (JsonElement) -> Unit)
    }

    /**
     * Held weakly, so the bridge does not keep a WebView alive.
     */
    private val webViewRef = AtomicWebViewRef()
    /**
     * Concurrent because JavaScript interface calls arrive on a WebView background thread, not
     * where handlers may be registered.
     */
    private val handlers = ConcurrentHashMap<String, Handler>()

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    val applicationContext: Context
        get() = context.applicationContext

    /**
     * Volatile so a view set or cleared on one thread is seen by the bridge thread that reads it.
     */
    class AtomicWebViewRef {
        @Volatile
        private var ref: WeakReference<WebView>? = null

        fun set(view: WebView) {
            ref = WeakReference(view)
        }

        fun clear() {
            ref = null
        }

        fun get(): WebView? = ref?.get()
    }

    /**
     * The key joins module and action with a dot, so ("a.b","c") and ("a","b.c") share "a.b.c"; a
     * later registration replaces the earlier one.
     */
    fun registerHandler(module: String, action: String, handler: Handler) {
        handlers["$module.$action"] = handler
    }

    fun registerHandler(
        module: String, action: String, handler: (JsonObject, (JsonElement) -> Unit) -> Unit
    ) {
        registerHandler(module, action, Handler { params, cb -> handler(params, cb) })
    }

    internal fun attach(webView: WebView) = webViewRef.set(webView)

    internal fun detach() = webViewRef.clear()

    @JavascriptInterface
    fun postMessage(message: String) {
        // Bad JSON or a non-object message is only logged: with no callbackId, there is no way to
        // reply.
        val envelope = try {
            json.parseToJsonElement(message).jsonObject
        } catch (e: Exception) {
            Log.w(TAG, "bad envelope: $message", e)
            return
        }
        // A missing or JSON-null field ends the call with no reply; a numeric callbackId 7 is read
        // as the string "7".
        val module = envelope["module"]?.jsonPrimitive?.contentOrNull ?: return
        val action = envelope["action"]?.jsonPrimitive?.contentOrNull ?: return
        val callbackId = envelope["callbackId"]?.jsonPrimitive?.contentOrNull ?: return
        // An absent or non-object params becomes an empty object.
        val params = envelope["params"] as? JsonObject ?: JsonObject(emptyMap())

        val key = "$module.$action"
        val handler = handlers[key]
        if (handler == null) {
            callback(callbackId, jsonObj { put("error", "unknown action: $key") })
            return
        }

        try {
            handler.invoke(params) { result -> callback(callbackId, result) }
        } catch (e: Exception) {
            Log.e(TAG, "handler $key threw", e)
            callback(callbackId, jsonObj { put("error", e.message ?: "exception") })
        }
    }

    private fun callback(callbackId: String, result: JsonElement) {
        // The window.AppShell guard makes the call a no-op on pages without the object; the id is
        // quoted, while the result is inserted as a JSON literal.
        val script = "window.AppShell && AppShell._callback(${jsString(callbackId)}, " +
            "${json.encodeToString(JsonElement.serializer(), result)});"
        evalOnMain(script)
    }

    fun sendEvent(name: String, data: JsonObject) {
        val script = "window.AppShell && AppShell._onEvent(${jsString(name)}, " +
            "${json.encodeToString(JsonElement.serializer(), data)});"
        evalOnMain(script)
    }

    // Runs the script on the WebView's UI thread; does nothing while detached.
    private fun evalOnMain(script: String) {
        val view = webViewRef.get() ?: return
        // evaluateJavascript must run on the UI thread, so the call is posted to the view.
        view.post { view.evaluateJavascript(script, null) }
    }

    @JavascriptInterface
    fun postLog(level: String, msg: String) {
        // Any other level, including an empty one, logs as DEBUG.
        val priority = when (level) {
            "error" -> Log.ERROR
            "warn" -> Log.WARN
            "info" -> Log.INFO
            else -> Log.DEBUG
        }
        Log.println(priority, "AppShellJS", msg)
    }

    companion object {
        private const val TAG = "AppShellJSBridge"

        // Quotes a string as a JavaScript string literal.
        fun jsString(s: String): String = buildString(s.length + 2) {
            append('"')
            for (c in s) {
                when (c) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    '\u2028' -> append("\\u2028")
                    '\u2029' -> append("\\u2029")
                    else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
                }
            }
            append('"')
        }
    }
}
