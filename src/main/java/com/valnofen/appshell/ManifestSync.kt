package com.valnofen.appshell

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Keeps a local copy of the static shell in sync with the server. The remote
 * manifest.json maps each file path to its content hash. This diffs the remote
 * manifest against a local copy, downloads only files whose hash changed or that
 * are new, deletes local files removed remotely, fetches index.html fresh, and
 * persists the new manifest.
 */
class ManifestSync(
    private val serverBase: String,   // base URL serving manifest.json, index.html and the static files
    private val cacheDir: File,       // local root for the downloaded shell files
) {
    private val json = Json { ignoreUnknownKeys = true }

    sealed class Result {
        data class Success(val total: Int, val updated: Int) : Result()
        data class Failure(val message: String) : Result()
    }

    suspend fun sync(): Result {
        if (!cacheDir.exists()) cacheDir.mkdirs()
        try {
            // Always fetch the manifest fresh.
            val manifestData = fetchNoCache("$serverBase/manifest.json")
                ?: return Result.Failure("manifest unreachable")
            val remote = parseManifest(manifestData) ?: return Result.Failure("bad manifest")

            val localFile = File(cacheDir, "manifest.json")
            val local: Map<String, String> =
                if (localFile.exists()) parseManifest(localFile.readBytes()) ?: emptyMap()
                else emptyMap()

            // Diff: download only files whose hash changed.
            val toDownload = remote.filter { (path, hash) -> local[path] != hash }
            // Delete local files removed remotely.
            local.keys.forEach { path -> if (remote[path] == null) resolveInCache(path)?.delete() }

            // coroutineScope waits for every download; an exception from any child cancels the
            // rest and reaches the catch below.
            coroutineScope {
                // At most 6 concurrent static-file downloads.
                val sem = Semaphore(6)
                toDownload.map { (path, hash) -> async(Dispatchers.IO) { sem.withPermit { downloadFile(path, hash) } } }
                    .awaitAll()
            }

            // index.html: always network-only (no hash). Fetch fresh.
            val indexData = fetchNoCache("$serverBase/index.html")
                ?: return Result.Failure("index.html unreachable")
            File(cacheDir, "index.html").writeBytes(indexData)

            // The manifest is written last, so if any earlier step throws, the next sync diffs
            // against the old manifest and retries the changed files.
            localFile.writeBytes(manifestData)
            return Result.Success(total = remote.size, updated = toDownload.size)
        } catch (e: Exception) {
            // Cancellation of the caller's scope is passed on, not turned into a failure.
            if (e is CancellationException) throw e
            Log.w(TAG, "sync failed", e)
            return Result.Failure(e.message ?: "sync failed")
        }
    }

    /**
     * Download one static file from its hashed remote name and store it under
     * the plain path from the manifest. A failed fetch fails the sync.
     */
    private suspend fun downloadFile(path: String, hash: String) {
        val dest = resolveInCache(path) ?: return   // store as style.css locally
        val remote = hashedName(path, hash)   // e.g. style.<hash>.css
        // A failed fetch leaves the old file in place and throws, so the new manifest is not
        // saved and the next sync retries the file.
        val data = fetch("$serverBase/$remote") ?: throw IOException("$remote unreachable")
        dest.parentFile?.mkdirs()
        dest.writeBytes(data)
    }

    /**
     * Resolve a manifest path against cacheDir; null if it would lie outside it.
     */
    private fun resolveInCache(path: String): File? = try {
        val base = cacheDir.canonicalFile
        val target = File(base, path).canonicalFile
        // Compares against base plus separator, so a sibling such as "cache2" or the cache root
        // itself is rejected; canonicalFile resolves ".." and symlinks before the check.
        if (target.path.startsWith(base.path + File.separator)) target else null
    } catch (e: Exception) { null }

    /**
     * Insert `<hash>` before the file's extension (style.css -> style.<hash>.css);
     * without an extension, append it (path -> path.<hash>).
     */
    private fun hashedName(path: String, hash: String): String {
        val dot = path.lastIndexOf('.')
        val slash = path.lastIndexOf('/')
        // The dot must come after the last slash, so "dir.v2/file" becomes "dir.v2/file.<hash>"
        // instead of placing the hash in the directory name.
        return if (dot >= 0 && dot > slash) {
            path.substring(0, dot) + "." + hash + path.substring(dot)
        } else "$path.$hash"
    }

    private suspend fun fetch(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 30_000
        // Non-2xx responses and I/O errors both return null; the connection is always released.
        try { if (c.responseCode in 200..299) c.inputStream.readBytes() else null }
        catch (e: Exception) { null } finally { c.disconnect() }
    }

    private suspend fun fetchNoCache(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 30_000
        c.setRequestProperty("Cache-Control", "no-cache")
        c.setRequestProperty("Pragma", "no-cache")
        try { if (c.responseCode in 200..299) c.inputStream.readBytes() else null }
        catch (e: Exception) { null } finally { c.disconnect() }
    }

    private fun parseManifest(data: ByteArray): Map<String, String>? = try {
        json.parseToJsonElement(String(data, Charsets.UTF_8)).jsonObject
            .mapValues { (_, v) -> v.jsonPrimitive.contentOrNull ?: "" }
    } catch (e: Exception) { null }

    companion object { private const val TAG = "AppShellManifestSync" }
}
