/*
 * Bridges the JavaScript calls file.pick and file.pickMultiple to the system document picker and
 * returns the chosen files as base64 data URLs. launchPicker stores the JavaScript callback and
 * the multi flag in companion state, then starts an ACTION_OPEN_DOCUMENT intent on the activity's
 * UI thread. The host must set hostActivity and pass its activity results to handleActivityResult,
 * which reads every returned URI in an IO coroutine and replies through the stored callback. Only
 * one pick can be pending at a time.
 */
package com.valnofen.appshell.adapters

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * file.pick / file.pickMultiple → Intent.ACTION_OPEN_DOCUMENT.
 */
class FileAdapter : ShellAdapter {
    /**
     * State lives in the companion, so one pending pick is shared by every FileAdapter instance in
     * the process.
     */
    companion object {
        /**
         * These request codes tell single picks from multiple picks, and handleActivityResult
         * ignores any other code.
         */
        const val REQUEST_SINGLE = 41249
        const val REQUEST_MULTI = 41250

        /**
         * When this is null, launchPicker replies no_activity, and handleActivityResult has no
         * application context to read files with.
         */
        @Volatile
        var hostActivity: Activity? = null

        /**
         * This is non-null while a pick is in flight. launchPicker treats it as a lock and replies
         * already_picking while it is set.
         */
        @Volatile
        private var pendingCb: ((JsonObject) -> Unit)? = null

        @Volatile
        private var pendingMulti: Boolean = false

        /**
         * Returns true when the request code belongs to this adapter, so the result counts as
         * consumed, and false so the caller can pass the result on.
         */
        fun handleActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ): Boolean {
            if (requestCode != REQUEST_SINGLE && requestCode != REQUEST_MULTI) return false

            // A matching result that arrives with no callback pending is still claimed but has no
            // effect.
            val cb = pendingCb ?: return true
            val activity = hostActivity

            // Any result other than RESULT_OK, such as the user backing out, is reported as
            // cancelled.
            if (resultCode != Activity.RESULT_OK) {
                pendingCb = null
                cb(jsonObj { put("error", "cancelled") })
                return true
            }

            val context = activity?.applicationContext
            if (context == null) {
                pendingCb = null
                cb(jsonObj { put("error", "no_context") })
                return true
            }

            // Multiple selections arrive in clipData and a single one in data. For example,
            // picking three files gives a clipData with three items.
            val uris = mutableListOf<Uri>()
            val clip = data?.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i)?.uri?.let { uris.add(it) }
                }
            } else {
                data?.data?.let { uris.add(it) }
            }

            if (uris.isEmpty()) {
                pendingCb = null
                cb(jsonObj { put("error", "cancelled") })
                return true
            }

            // The flag is copied before the coroutine starts, so the result shape matches the
            // request that opened this picker.
            val isMulti = pendingMulti
            // Reading and encoding happen off the main thread, so the callback runs on an IO
            // thread.
            kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {
                val files = mutableListOf<JsonObject>()
                for (uri in uris) {
                    // Unreadable files are dropped. If three files are picked and one fails, the
                    // reply lists two.
                    readFile(context, uri)?.let { files.add(it) }
                }
                pendingCb = null
                // A multiple pick always returns {"files":[...]}, which may be an empty array. A
                // single pick returns the file object or decode_failed.
                val result = if (isMulti) {
                    buildJsonObject { put("files", buildJsonArray { files.forEach { add(it) } }) }
                } else {
                    files.firstOrNull() ?: jsonObj { put("error", "decode_failed") }
                }
                cb(result)
            }
            return true
        }

        /**
         * Loads the whole content into memory. Returns null when the stream cannot be opened or
         * reading it throws.
         */
        private fun readFile(context: Context, uri: Uri): JsonObject? {
            val cr = context.contentResolver
            val bytes = try {
                cr.openInputStream(uri)?.use { it.readBytes() }
            } catch (_: Exception) { null } ?: return null

            // The name comes from the provider's display name, then the last path segment, then
            // the word file.
            val name = queryName(cr, uri) ?: uri.lastPathSegment ?: "file"
            val mimeType = cr.getType(uri) ?: "application/octet-stream"
            // NO_WRAP keeps the base64 on one line, which the data URL needs. For example, 3 bytes
            // become 4 characters.
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            val dataURL = "data:$mimeType;base64,$b64"

            return buildJsonObject {
                put("name", name)
                // The size is the raw byte count, not the length of the base64 text.
                put("size", bytes.size)
                put("mimeType", mimeType)
                put("dataURL", dataURL)
            }
        }

        /**
         * Reads the display name from the first row. Returns null when there is no row or the
         * query throws.
         */
        private fun queryName(cr: ContentResolver, uri: Uri): String? {
            return try {
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor: Cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            } catch (_: Exception) { null }
        }
    }

    private fun launchPicker(
        types: kotlinx.serialization.json.JsonArray?,
        multiple: Boolean,
        cb: (JsonObject) -> Unit,
    ) {
        val context = hostActivity
        if (context == null) {
            cb(jsonObj { put("error", "no_activity") })
            return
        }
        if (pendingCb != null) {
            cb(jsonObj { put("error", "already_picking") })
            return
        }
        pendingCb = cb
        pendingMulti = multiple

        // Non-string and empty entries are dropped. For example, ["image/png", 5, ""] becomes
        // ["image/png"].
        val mimeTypes = types?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        val mimeType = if (mimeTypes.size == 1) mimeTypes[0] else null

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType ?: "*/*"
            if (mimeTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            }
            if (multiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // The launch is posted to the UI thread, so launchPicker returns before the picker opens.
        context.runOnUiThread {
            try {
                context.startActivityForResult(
                    intent,
                    if (multiple) REQUEST_MULTI else REQUEST_SINGLE,
                )
            } catch (e: Exception) {
                // Report to whichever callback is still pending, then clear it.
                val pending = pendingCb
                // Clearing the callback here stops a failed launch from blocking later picks with
                // already_picking.
                pendingCb = null
                pending?.invoke(jsonObj { put("error", "launch_failed: ${e.message}") })
            }
        }
    }

    /**
     * Both handlers read an optional "types" array and ignore a value of any other JSON type.
     */
    override fun register(bridge: JSBridge) {
        bridge.registerHandler("file", "pick") { args, cb ->
            val types = args["types"]?.let { it as? kotlinx.serialization.json.JsonArray }
            launchPicker(types, false, cb)
        }
        bridge.registerHandler("file", "pickMultiple") { args, cb ->
            val types = args["types"]?.let { it as? kotlinx.serialization.json.JsonArray }
            launchPicker(types, true, cb)
        }
    }
}
