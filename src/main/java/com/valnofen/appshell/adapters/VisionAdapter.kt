package com.valnofen.appshell.adapters

import B3.y_2
import B3.z_2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.SystemClock
import android.util.Base64
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import e1.s_2
import f1.D3_2
import f1.I4
import f1.L4
import f1.O4
import f1.X2_2
import f1.c3_2
import f1.d3_2
import f1.e3_2
import f1.j3_2
import f2.m_2
import j2.b_2
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * `vision.recognizeText(dataURL, language?)` — ML Kit Text Recognition.
 * Recognizers are created lazily. Callback: `{ text, blocks:[{text, lines:[{text, bounds{x,y,w,h}}]}] }`
 * or `{ error }`.
 */
class VisionAdapter : ShellAdapter {

    private val latin: j2.e_2 by lazy { D3_2.a(n2.a_2.c) }
    private val chinese: j2.e_2 by lazy { D3_2.a(l2.a_2()) }

    private fun decodeDataURL(dataURL: String): Bitmap? {
        val comma = dataURL.indexOf(',')
        // A full data URL is cut after its first comma; a bare Base64 string with no comma is
        // decoded as it is.
        val b64 = if (comma >= 0) dataURL.substring(comma + 1) else dataURL
        return try {
            // Bad Base64 throws and becomes null; bytes that are not an image make decodeByteArray
            // return null without throwing. Both end as "invalid image".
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
                callback(jsonObj { V0.g.c("error", "dataURL is required", this) }); return@Handler
            }
            val bitmap = decodeDataURL(dataURL)
            if (bitmap == null) {
                callback(jsonObj { V0.g.c("error", "invalid image", this) }); return@Handler
            }
            // A missing language becomes empty and falls back to the Latin recognizer; only codes
            // starting with "zh", in any case, pick the Chinese one.
            val lang = params.string("language")?.lowercase().orEmpty()
            val recognizer: j2.e_2 = if (lang.startsWith("zh")) chinese else latin

            // The latency covers only the time to wrap the bitmap and read its size, taken before
            // the logger is fetched.
            val startTime: Long = SystemClock.elapsedRealtime()
            val image = h2.a_2(bitmap)
            val height = bitmap.height
            val width = bitmap.width
            val byteAllocated = bitmap.allocationByteCount

            // Obtain the shared logger; the required-property check always passes since both flags are set.
            val logger: L4 = synchronized(O4::class.java) {
                val flags = 1 or 2
                if (flags != 3) {
                    val missing = StringBuilder()
                    if ((flags and 1) == 0) {
                        missing.append(" enableFirelog")
                    }
                    if ((flags and 2) == 0) {
                        missing.append(" firelogEventType")
                    }
                    throw IllegalStateException("Missing required properties:" + missing.toString())
                }
                val options = I4()
                synchronized(O4::class.java) {
                    // The shared instance is created only on first use and reused by later
                    // requests under the class lock.
                    if (O4.a == null) {
                        O4.a = s_2(1)
                    }
                    O4.a.b(options) as L4
                }
            }

            // Image construction event, reported at most once every 30 seconds.
            val latency = SystemClock.elapsedRealtime() - startTime
            val event = j3_2.INPUT_IMAGE_CONSTRUCTION
            val now = SystemClock.elapsedRealtime()
            val lastLogged = logger.i
            // The event is skipped when it was logged under 30 seconds ago; the first one always
            // goes through, and only a logged one updates the timestamp.
            if (lastLogged[event] == null || now - (lastLogged[event] as Long) > TimeUnit.SECONDS.toMillis(30L)) {
                lastLogged[event] = now
                val details = c3_2()
                details.j = X2_2.BITMAP
                details.i = d3_2.BITMAP
                // Masking with 0x7fffffff clears the sign bit so each size is non-negative; a
                // negative value would come out as its low 31 bits, not as zero.
                details.h = byteAllocated and 0x7fffffff
                details.l = height and 0x7fffffff
                details.k = width and 0x7fffffff
                details.g = latency and 0x7fffffffffffffffL
                details.m = 0
                val imageInfo = e3_2(details)
                val eventBuilder = A.p_2(12, 0.toByte())
                eventBuilder.j = imageInfo
                val payload = A.l_2(eventBuilder)
                val appVersionTask = logger.e
                val appVersion = if (appVersionTask.c()) appVersionTask.b() as String else L0.h.c.a(logger.g_2)
                m_2.INSTANCE.execute(I.n(logger, payload, appVersion))
            }

            val detector = recognizer as m2.e_2
            val task: k1.j_2 = synchronized(detector) {
                // A closed detector also gives a failed task; the check and the submission share
                // one lock on the detector, so a close cannot slip between them.
                if (detector.b.get()) {
                    val failed = k1.j_2()
                    failed.h(b2.a_2("This detector is already closed!", 14))
                    failed
                } else if (image.b >= 32 && image.c >= 32) {
                    detector.c.a(detector.e, i2.d_2(detector, image), detector.d.g_2 as H0.i_2)
                } else {
                    val failed = k1.j_2()
                    failed.h(b2.a_2("InputImage width and height should be at least 32!", 3))
                    failed
                }
            }

            val mainExecutor = k1.g.a
            // Both the result and the error are delivered on the main executor, and exactly one of
            // them calls back for each request.
            task.f(mainExecutor) { result ->
                val visionText = result as j2.d_2
                val root = z_2()
                V0.g.c("text", visionText.b, root)
                val blocks = ArrayList<y_2>()
                for (blockItem in Collections.unmodifiableList(visionText.a)) {
                    val block = blockItem as j2.c_2
                    val blockObj = z_2()
                    V0.g.c("text", block.b(), blockObj)
                    val lines = ArrayList<y_2>()
                    // Lines are read under the block's lock so the list is taken whole.
                    val blockLines = synchronized(block) { block.d }
                    for (lineItem in blockLines) {
                        val line = lineItem as b_2
                        val bb = line.b as Rect?
                        val lineObj = z_2()
                        V0.g.c("text", line.b(), lineObj)
                        val boundsObj = z_2()
                        // A line without a bounding box reports all four bounds as 0, so the
                        // result keeps its shape.
                        V0.g.b(boundsObj, "x", bb?.left ?: 0)
                        V0.g.b(boundsObj, "y", bb?.top ?: 0)
                        V0.g.b(boundsObj, "w", bb?.width() ?: 0)
                        V0.g.b(boundsObj, "h", bb?.height() ?: 0)
                        lineObj.b("bounds", boundsObj.a())
                        lines.add(lineObj.a())
                    }
                    blockObj.b("lines", B3.e_2(lines))
                    blocks.add(blockObj.a())
                }
                root.b("blocks", B3.e_2(blocks))
                callback(root.a())
            }
            task.e(mainExecutor) { e ->
                callback(jsonObj { V0.g.c("error", e.message ?: "ocr_failed", this) })
            }
        })
    }
}
