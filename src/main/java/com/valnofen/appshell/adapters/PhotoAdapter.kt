/*
 * Connects the JS "photo" calls to the Android image pickers and the camera, and returns the
 * chosen images as JPEG data URLs. register() installs two handlers. Each stores one pending
 * callback in companion state and then starts a library chooser or camera intent on the UI thread.
 * The host must set hostActivity and pass its activity results to handleActivityResult. That
 * method decodes the returned URIs on an IO coroutine, clears the pending state and then calls the
 * stored callback. Each image is decoded in two passes and scaled so its longest side is at most
 * 1024 px before JPEG compression.
 */
package com.valnofen.appshell.adapters

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.int
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Instances only register handlers and start intents. All pick state lives in the companion, so
 * every instance shares it and it lasts from the launch until the result arrives.
 */
class PhotoAdapter : ShellAdapter {

    companion object {
        /**
         * Both handlers answer no_activity while this is null. handleActivityResult takes its
         * application context for decoding, and answers no_context if it is null by then.
         */
        @Volatile var hostActivity: Activity? = null

        // Authority for `FileProvider.getUriForFile(...)`; when null the
        // package-based default authority is used.
        @Volatile var fileProviderAuthority: String? = null

        // One pending pick at a time. Re-entrant picks lock the second
        // call out with "already_picking" rather than overwriting the
        // first callback.
        @Volatile internal var pendingCb: ((JsonObject) -> Unit)? = null
        @Volatile private var pendingMulti: Boolean = false
        /**
         * Caps how many picked images processMultiple returns. Each pickMultiple call resets it
         * from its "limit" param, with 9 as the default; a limit of 0 gives an empty images array.
         */
        @Volatile private var pendingLimit: Int = 9

        // Camera flows write into this URI. processCamera() reads the
        // captured image back from it and then deletes it.
        @Volatile internal var pendingCameraUri: Uri? = null

        // External entry point for activity-result routing. Returns
        // true when this adapter owns the request code; false otherwise.
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_LIBRARY
                && requestCode != REQUEST_LIBRARY_MULTI) {
                return false
            }
            // A result with no pending callback is still reported as handled, but nothing is sent
            // to JS.
            val cb = pendingCb ?: return true
            val ctx = hostActivity?.applicationContext
            // State is cleared before the callback runs, so a new pick can start from inside the
            // callback.
            if (resultCode != Activity.RESULT_OK) {
                pendingCameraUri = null
                pendingCb = null
                cb(jsonObj { put("error", "cancelled") })
                return true
            }
            if (ctx == null) {
                pendingCb = null
                pendingCameraUri = null
                cb(jsonObj { put("error", "no_context") })
                return true
            }
            // Compression is heavy. Off the main thread before invoking cb.
            GlobalScope.launch(Dispatchers.IO) {
                val result = when (requestCode) {
                    REQUEST_CAMERA -> processCamera(ctx)
                    REQUEST_LIBRARY -> processSingle(ctx, data?.data)
                    REQUEST_LIBRARY_MULTI -> processMultiple(ctx, data)
                    else -> jsonObj { put("error", "unknown") }
                }
                // This is cleared only after processing because processCamera reads
                // pendingCameraUri to find the captured file.
                pendingCameraUri = null
                pendingCb = null
                cb(result)
            }
            return true
        }

        /**
         * Reads the callback and then clears the slot, so each payload reaches the waiting caller
         * once and the next pick is unblocked. launchCamera uses it when the intent cannot be
         * started.
         */
        private fun finish(payload: JsonObject) {
            val cb = pendingCb
            pendingCb = null
            pendingCameraUri = null
            cb?.invoke(payload)
        }

        private fun processCamera(ctx: Context): JsonObject {
            val uri = pendingCameraUri ?: return jsonObj { put("error", "no_uri") }
            val dataUrl = uriToDataUrl(ctx.contentResolver, uri)
                ?: return jsonObj { put("error", "decode_failed") }
            try {
                // A failed delete is ignored, and the data URL is returned anyway.
                ctx.contentResolver.delete(uri, null, null)
            } catch (_: Exception) {}
            return jsonObj { put("dataURL", dataUrl) }
        }

        private fun processSingle(ctx: Context, uri: Uri?): JsonObject {
            if (uri == null) return jsonObj { put("error", "cancelled") }
            val dataUrl = uriToDataUrl(ctx.contentResolver, uri)
                ?: return jsonObj { put("error", "decode_failed") }
            return jsonObj { put("dataURL", dataUrl) }
        }

        private fun processMultiple(ctx: Context, data: Intent?): JsonObject {
            val uris = mutableListOf<Uri>()
            val single = data?.data
            val clip = data?.clipData
            // When clipData is present it holds the selected items and takes precedence; a lone
            // data URI is used only when there is no clip.
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i)?.uri?.let { uris.add(it) }
                }
            } else if (single != null) {
                uris.add(single)
            }
            if (uris.isEmpty()) return jsonObj { put("error", "cancelled") }
            // Apply the pending pick limit.
            val capped = uris.take(pendingLimit)
            // Items that fail to decode are skipped without error, so the images array can be
            // shorter than the capped list.
            val images = JsonArray(capped.mapNotNull { uri ->
                val dataUrl = uriToDataUrl(ctx.contentResolver, uri)
                if (dataUrl != null) buildJsonObject { put("dataURL", dataUrl) } else null
            })
            return buildJsonObject { put("images", images) }
        }

        /**
         * These three codes are the only ones handleActivityResult claims; launchLibrary and
         * launchCamera pass them to startActivityForResult.
         */
        const val REQUEST_CAMERA = 41233
        const val REQUEST_LIBRARY = 41234
        const val REQUEST_LIBRARY_MULTI = 41235

        /** Decode an image URI to a JPEG-compressed `data:image/jpeg;base64,...`. */
        private fun uriToDataUrl(contentResolver: ContentResolver, uri: Uri): String? {
            // Pass 1: bounds-only decode to learn the source dimensions.
            // inSampleSize is a power of 2 that downsamples by skipping
            // pixels (cheap — never allocates the full bitmap).
            // A picked item that can't be opened (gone, or no longer readable) counts as undecodable.
            val rawBytes = try {
                contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (e: Exception) {
                null
            } ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, bounds)
            // If the bytes are not an image, the bounds stay negative, so srcMax becomes 1 and
            // sampleSize stays 1. Pass 2 then returns null, which callers report as decode_failed.
            val srcMax = max(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
            // If the source is larger than 2048 px on its longest side,
            // halve the sample size until it fits while decoding.
            var sampleSize = 1
            // Example: srcMax 5000 gives 5000 > 2048, so sampleSize becomes 2; 2500 > 2048, so it
            // becomes 4; 1250 stops the loop, so the decode runs at a quarter size.
            while (srcMax / sampleSize > 2048) sampleSize *= 2
            // Pass 2: decode at sampleSize, then compute final scale to 1024 max.
            val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val sampled = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, opts) ?: return null
            // Continuing the example, a 1250x938 sampled bitmap is scaled down to 1024 on its
            // longest side.
            val scaled = scaleToMax(sampled, 1024)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 75, out)
            // The identity check avoids recycling the same bitmap twice when scaleToMax returns
            // its input unchanged.
            if (scaled !== sampled) scaled.recycle()
            sampled.recycle()
            // NO_WRAP keeps the Base64 text on one line, so the data URL contains no line breaks.
            val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            return "data:image/jpeg;base64,$b64"
        }

        private fun scaleToMax(src: Bitmap, max: Int): Bitmap {
            val w = src.width
            val h = src.height
            val longest = Math.max(w, h)
            if (longest <= max) return src
            // Example: for 1250x938 the ratio is 0.8192, giving 1024x768, because toInt truncates
            // 768.4. Aspect ratio is kept to within a pixel.
            val ratio = max.toFloat() / longest.toFloat()
            val nw = (w * ratio).toInt()
            val nh = (h * ratio).toInt()
            return Bitmap.createScaledBitmap(src, nw, nh, true)
        }
    }

    override fun register(bridge: JSBridge) {
        bridge.registerHandler("photo", "pick", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                val activity = hostActivity ?: return callback(jsonObj { put("error", "no_activity") })
                if (pendingCb != null) return callback(jsonObj { put("error", "already_picking") })
                // Any source other than "camera", including a missing one, opens the library
                // picker with a single selection.
                val source = params.string("source") ?: "library"
                // The callback is stored before the intent starts, so handleActivityResult can
                // find it when the result comes back.
                pendingCb = callback
                pendingMulti = false
                activity.runOnUiThread {
                    when (source) {
                        "camera" -> launchCamera(activity)
                        else     -> launchLibrary(activity, multi = false)
                    }
                }
            }
        })
        bridge.registerHandler("photo", "pickMultiple", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                val activity = hostActivity ?: return callback(jsonObj { put("error", "no_activity") })
                if (pendingCb != null) return callback(jsonObj { put("error", "already_picking") })
                pendingLimit = params.int("limit") ?: 9
                pendingCb = callback
                pendingMulti = true
                activity.runOnUiThread { launchLibrary(activity, multi = true) }
            }
        })
    }

    /**
     * ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choices to image content that
     * openInputStream can read. The request code tells handleActivityResult whether to parse one
     * URI or a list.
     */
    internal fun launchLibrary(activity: Activity, multi: Boolean) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            if (multi) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        val reqCode = if (multi) REQUEST_LIBRARY_MULTI else REQUEST_LIBRARY
        activity.startActivityForResult(Intent.createChooser(intent, null), reqCode)
    }

    internal fun launchCamera(activity: Activity) {
        // Allocate a cache-path JPEG and grant the camera app write
        // access via FileProvider. The captured pixel data lives there
        // until processCamera() reads + compresses + deletes.
        try {
            // The empty temp file in the cache dir is the capture target. processCamera deletes it
            // through its content URI after reading it.
            val photo = File.createTempFile("appshell_cam_", ".jpg", activity.cacheDir)
            // Without a configured authority, the package name plus ".appshell.fileprovider" is
            // used. getUriForFile throws if no matching provider exists, and the catch below
            // handles that.
            val authority = fileProviderAuthority ?: "${activity.packageName}.appshell.fileprovider"
            val uri = FileProvider.getUriForFile(activity, authority, photo)
            // The URI is stored before launch so that processCamera can read the capture back. The
            // grant flags let the camera app write to it.
            pendingCameraUri = uri
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            activity.startActivityForResult(cameraIntent, REQUEST_CAMERA)
        } catch (e: Exception) {
            // Any failure before the camera starts is reported to the waiting caller as
            // camera_failed with the exception message, and finish frees the pending slot.
            finish(jsonObj { put("error", "camera_failed: ${e.message}") })
        }
    }
}
