/*
 * Bridges the JavaScript `http.fetch` call to a native HTTP request. register installs a handler
 * that moves each call onto the IO dispatcher. There, performFetch checks the url, method, timeout
 * and body, sends the request over one HttpURLConnection and builds the response object. Each
 * failure it catches becomes an `{error, message}` object from errorResult rather than being
 * thrown, so the callback gets a result either way.
 */
package com.valnofen.appshell.adapters

import android.util.Base64
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.double
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale

/**
 * Native HTTP adapter.
 *
 * Handles `http.fetch` by performing the request through HttpURLConnection and
 * returning `{status, ok, headers, body, bodyEncoding}` with the body base64-encoded,
 * or `{error, message}` on failure.
 */
class HttpAdapter : ShellAdapter {
    override fun register(bridge: JSBridge) {
        bridge.registerHandler("http", "fetch", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                // The request blocks, so it runs on the IO dispatcher, and the callback is invoked
                // from that worker thread rather than the caller's.
                GlobalScope.launch(Dispatchers.IO) {
                    callback(performFetch(params))
                }
            }
        })
    }

    private fun performFetch(params: JsonObject): JsonElement {
        val urlStr = params.string("url")
        if (urlStr.isNullOrEmpty()) {
            return errorResult("invalid_url", "url is required and must be a valid URL")
        }
        val url = try {
            URL(urlStr)
        } catch (e: Exception) {
            return errorResult("invalid_url", e.message ?: "invalid url")
        }
        val method = params.string("method")?.uppercase() ?: "GET"
        // Timeout is in seconds and is clamped to at least one second. For example, 0.2 becomes
        // 1000 ms for both connect and read, and a missing value gives 30000 ms.
        val timeoutSecs = maxOf(1.0, params.double("timeout") ?: 30.0)
        val timeoutMs = (timeoutSecs * 1000).toInt()
        val bodyText = params.string("body")
        val bodyBytes: ByteArray? = if (bodyText != null) {
            // Only "base64", in any letter case, decodes the body; any other or missing encoding
            // sends the text as UTF-8 bytes.
            when (params.string("bodyEncoding")?.lowercase() ?: "utf8") {
                "base64" -> try {
                    Base64.decode(bodyText, Base64.DEFAULT)
                } catch (e: Exception) {
                    return errorResult("invalid_body", "bodyEncoding=base64 but body is not valid base64")
                }
                else -> bodyText.toByteArray(Charsets.UTF_8)
            }
        } else null

        var conn: HttpURLConnection
        try {
            conn = url.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return errorResult("network", e.message ?: "open failed")
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = true

            (params["headers"] as? JsonObject)?.forEach { (name, value) ->
                val strValue = (value as? JsonPrimitive)?.contentOrNull ?: value.toString()
                conn.setRequestProperty(name, strValue)
            }

            // A body given with GET or HEAD is dropped; doOutput must be set before outputStream
            // is requested.
            if (bodyBytes != null && method != "GET" && method != "HEAD") {
                conn.doOutput = true
                conn.outputStream.use { it.write(bodyBytes) }
            }

            val status = conn.responseCode
            // Non-2xx responses are read from errorStream, which can be null, and a null stream
            // leaves an empty body.
            val input = if (status in 200..299) conn.inputStream else conn.errorStream
            val bytes = input?.use { it.readBytes() } ?: ByteArray(0)
            val headers = buildJsonObject {
                // HttpURLConnection stores the status line under a null key, which is skipped
                // here. Names are lowercased and repeated values are joined, so two Set-Cookie
                // values a and b become "a, b".
                conn.headerFields.forEach { (name, values) ->
                    if (name != null) put(name.lowercase(), values.joinToString(", "))
                }
            }
            return buildJsonObject {
                put("status", status)
                put("ok", status in 200..299)
                put("headers", headers)
                put("body", Base64.encodeToString(bytes, Base64.NO_WRAP))
                put("bodyEncoding", "base64")
            }
        } catch (e: SocketTimeoutException) {
            return errorResult("timeout", e.message ?: "timed out")
        } catch (e: Exception) {
            return errorResult("network", e.message ?: "network error")
        } finally {
            // Runs after every outcome once the connection is open, including the error returns
            // above.
            conn.disconnect()
        }
    }

    private fun errorResult(code: String, message: String): JsonObject = jsonObj {
        put("error", code)
        put("message", message)
    }
}
