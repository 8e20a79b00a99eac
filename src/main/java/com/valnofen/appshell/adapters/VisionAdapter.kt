/*
 * Recognizes text in an image sent from the web layer as a base64 data URL and answers through the
 * bridge. register installs one "vision"/"recognizeText" handler that checks the input, turns it
 * into a Bitmap with decodeDataURL, picks one of two lazily built ML Kit recognizers by language
 * and starts recognition. The reply arrives later from a success or failure listener on the main
 * thread.
 */
package com.valnofen.appshell.adapters

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * `vision.recognizeText(dataURL, language?)` — ML Kit Text Recognition.
 * Recognizers are created lazily. Callback: `{ text, blocks:[{text, lines:[{text, bounds{x,y,w,h}}]}] }`
 * or `{ error }`.
 */
class VisionAdapter : ShellAdapter {

    /**
     * Each client is built only on first use, so a caller that never asks for Chinese never
     * creates that recognizer.
     */
    private val latin: TextRecognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    private val chinese: TextRecognizer by lazy { TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build()) }

    /**
     * Drops everything up to the first comma, such as a "data:image/png;base64," header; with no
     * comma the whole string is treated as base64. Returns null when decoding throws or
     * BitmapFactory cannot read the bytes.
     */
    private fun decodeDataURL(dataURL: String): Bitmap? {
        val comma = dataURL.indexOf(',')
        val b64 = if (comma >= 0) dataURL.substring(comma + 1) else dataURL
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }

    override fun register(bridge: JSBridge) {
        bridge.registerHandler("vision", "recognizeText", JSBridge.Handler { params, callback ->
            val dataURL = params.string("dataURL")
            if (dataURL.isNullOrEmpty()) {
                // Validation errors reply at once and stop before any recognizer is touched.
                callback(jsonObj { put("error", "dataURL is required") }); return@Handler
            }
            val bitmap = decodeDataURL(dataURL)
            if (bitmap == null) {
                callback(jsonObj { put("error", "invalid image") }); return@Handler
            }
            // A missing language becomes "", which selects Latin; "zh-CN" becomes "zh-cn" and
            // selects Chinese.
            val lang = params.string("language")?.lowercase().orEmpty()
            val recognizer: TextRecognizer = if (lang.startsWith("zh")) chinese else latin

            // Rotation 0 means the bitmap is taken as already upright.
            val image = InputImage.fromBitmap(bitmap, 0)
            val task = recognizer.process(image)

            // Both listeners use this executor, so the callback always runs on the main thread.
            val mainExecutor = TaskExecutors.MAIN_THREAD
            task.addOnSuccessListener(mainExecutor) { visionText ->
                val root = LinkedHashMap<String, JsonElement>()
                root["text"] = JsonPrimitive(visionText.text)
                val blocks = ArrayList<JsonObject>()
                for (block in visionText.textBlocks) {
                    val blockObj = LinkedHashMap<String, JsonElement>()
                    blockObj["text"] = JsonPrimitive(block.text)
                    val lines = ArrayList<JsonObject>()
                    for (line in block.lines) {
                        val bb = line.boundingBox
                        val lineObj = LinkedHashMap<String, JsonElement>()
                        lineObj["text"] = JsonPrimitive(line.text)
                        val boundsObj = LinkedHashMap<String, JsonElement>()
                        // A line without a bounding box reports all four values as 0; otherwise w
                        // is right minus left, e.g. 30..130 gives 100.
                        boundsObj["x"] = JsonPrimitive(bb?.left ?: 0)
                        boundsObj["y"] = JsonPrimitive(bb?.top ?: 0)
                        boundsObj["w"] = JsonPrimitive(bb?.width() ?: 0)
                        boundsObj["h"] = JsonPrimitive(bb?.height() ?: 0)
                        lineObj["bounds"] = JsonObject(boundsObj)
                        lines.add(JsonObject(lineObj))
                    }
                    blockObj["lines"] = JsonArray(lines)
                    blocks.add(JsonObject(blockObj))
                }
                root["blocks"] = JsonArray(blocks)
                callback(JsonObject(root))
            }
            task.addOnFailureListener(mainExecutor) { e ->
                callback(jsonObj { put("error", e.message ?: "ocr_failed") })
            }
        })
    }
}
