package com.valnofen.appshell

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Serves WebView requests for the appshell scheme from cached files, falling back
 * to a proxy server when one is configured.
 */
class LocalSchemeInterceptor(
    private val cacheDir: File,
    private val serverBase: String?,
) {
    companion object {
        const val SCHEME = "appshell"
        private const val TAG = "AppShellLocalScheme"
    }

    private fun mimeFor(ext: String): String = when (ext.lowercase()) {
        "html", "htm" -> "text/html"
        "js", "mjs"  -> "application/javascript"
        "css"        -> "text/css"
        "svg"        -> "image/svg+xml"
        "png"        -> "image/png"
        "jpg", "jpeg"-> "image/jpeg"
        "webp"       -> "image/webp"
        "woff"       -> "font/woff"
        "woff2"      -> "font/woff2"
        "json"       -> "application/json"
        "mp3"        -> "audio/mpeg"
        "mp4"        -> "video/mp4"
        else         -> "application/octet-stream"
    }

    /**
     * Both paths are canonicalized so ".." segments and symlinks resolve before the prefix test;
     * any IOException counts as outside the cache.
     */
    private fun isWithinCache(file: File): Boolean = try {
        val base = cacheDir.canonicalPath
        val target = file.canonicalPath
        // The trailing separator keeps a sibling like "cache2" from matching a base of "cache".
        target == base || target.startsWith(base + File.separator)
    } catch (e: IOException) {
        false
    }

    private fun notFound(uri: Uri) = WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found", emptyMap(),
        ByteArrayInputStream(ByteArray(0))
    )

    /**
     * Returns the path with a 16-hex-digit content-hash segment removed from the
     * filename ("name.HASH.ext" becomes "name.ext").
     *
     * No-op for files that don't have the `.hash.ext` shape (e.g. "index.html",
     * "main.foo.bar", files without the 16-hex segment).
     */
    private fun stripHash(path: String): String {
        // path may include directory prefix ("assets/state.HASH.js") — strip filename only.
        val sep = path.lastIndexOf('/')
        val dir = if (sep >= 0) path.substring(0, sep + 1) else ""
        val file = if (sep >= 0) path.substring(sep + 1) else path
        // Need at least 3 dot-separated parts: base . hash . ext
        val parts = file.split('.')
        if (parts.size < 3) return path
        val hash = parts[parts.size - 2]
        // Only an exactly 16-character hex segment counts, so "main.foo.bar" is returned
        // unchanged.
        if (hash.length != 16 || hash.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return path
        // Rebuild as base.ext
        val base = parts.subList(0, parts.size - 2).joinToString(".")
        // "assets/state.0123456789abcdef.js" becomes "assets/state.js"; a dotted base such as
        // "a.b.HASH.js" keeps its inner dot as "a.b.js".
        return dir + (listOf(base, parts.last()).joinToString("."))
    }

    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        if (uri.scheme != SCHEME) return null

        // Resolve file path from URI: host + path
        // e.g. appshell://chronological-numbers/assets/index.js → host=chronological-numbers, path=/assets/index.js
        val path = (uri.path ?: "").ifEmpty { "/" }.let { p ->
            if (p == "/") "/index.html" else p
        }
        // A host of "app" or an empty host maps to the cache root; any other host becomes the
        // first directory, e.g. "chronological-numbers/assets/index.js".
        val normalized = uri.host?.takeIf { it.isNotEmpty() && it != "app" }?.let { host ->
            "$host$path"
        } ?: path.removePrefix("/")

        // Try the literal path first.
        val exact = File(cacheDir, normalized)
        // Then try the filename with any content-hash segment stripped.
        val stripped = stripHash(normalized)
        val strippedFile = File(cacheDir, stripped)
        // The exact name wins over the hash-stripped one, and each candidate must be a regular
        // file that is still inside the cache directory.
        val resolved: File? = when {
            exact.isFile && isWithinCache(exact) -> exact
            strippedFile.isFile && isWithinCache(strippedFile) -> strippedFile
            else -> null
        }

        if (resolved != null) {
            val ext = resolved.name.substringAfterLast('.', "")
            val mime = mimeFor(ext)
            val stream = FileInputStream(resolved)
            return WebResourceResponse(mime, "utf-8", stream)
        }

        // Not found locally. If a proxy server is configured, forward the request there.
        val proxyBase = serverBase
        // With no proxy configured, a local miss ends in an empty 404 rather than null, so the
        // WebView never fetches the custom scheme itself.
        if (proxyBase == null) {
            return notFound(uri)
        }
        return try {
            val query = uri.query
            val proxyURL = buildString {
                append(proxyBase.trimEnd('/'))
                append('/')
                append(normalized)
                if (!query.isNullOrEmpty()) {
                    append('?')
                    // The encoded query is preferred so percent-escapes reach the proxy as sent.
                    append(uri.encodedQuery ?: query)
                }
            }
            Log.d(TAG, "proxy ${request.method} $proxyURL")
            val httpConn = URL(proxyURL).openConnection() as HttpURLConnection
            httpConn.requestMethod = request.method ?: "GET"
            httpConn.connectTimeout = 10_000
            httpConn.readTimeout = 30_000
            httpConn.instanceFollowRedirects = true

            // Forward WebView's request headers to the proxy.
            request.requestHeaders?.forEach { (key, value) ->
                val lower = key.lowercase()
                // Host and Content-Length describe the original request, so the connection
                // supplies its own values for the proxy.
                if (lower == "host" || lower == "content-length") return@forEach
                httpConn.setRequestProperty(key, value)
            }

            val status = httpConn.responseCode
            // Parameters such as "; charset=utf-8" are dropped because the MIME type is passed
            // separately; with no header the type is guessed from the extension.
            val contentType = httpConn.contentType?.substringBefore(';')?.trim()
                ?: mimeFor(File(normalized).name.substringAfterLast('.', ""))
            // Non-2xx bodies come from the error stream, which may be null, so an empty stream
            // stands in.
            val body = if (status in 200..299) httpConn.inputStream else httpConn.errorStream
                ?: ByteArrayInputStream(ByteArray(0))

            // Build response headers map from the proxy response, skipping the
            // content-type, length, encoding and transfer-encoding headers.
            val respHeaders = linkedMapOf<String, String>()
            httpConn.headerFields?.forEach { (k, v) ->
                if (k == null || v.isNullOrEmpty()) return@forEach
                val lower = k.lowercase()
                // These headers describe the wire body that the connection has already decoded, so
                // passing them on could mislabel the stream.
                if (lower == "content-type" || lower == "content-length" || lower == "content-encoding" || lower == "transfer-encoding") return@forEach
                respHeaders[k] = v.joinToString(",")
            }

            // The reason phrase is only "OK" or "ERR", since the proxy's own phrase is not read. The
            // text encoding is the content type's charset (Content-Encoding names a compression).
            val charset = httpConn.contentType?.substringAfter("charset=", "")?.substringBefore(';')?.trim()?.ifEmpty { null }
            WebResourceResponse(contentType, charset ?: "utf-8", status, if (status in 200..299) "OK" else "ERR", respHeaders, body)
        } catch (e: Exception) {
            // Any proxy failure, including timeouts and malformed URLs, turns into a 404.
            Log.w(TAG, "proxy $normalized failed: ${e.message}")
            notFound(uri)
        }
    }
}
