/*
 * Renders a known phrase into a PNG and sends it as a data URL to vision.recognizeText, then
 * checks the text, the single block and line, and that line's bounds. A second test checks that a
 * missing dataURL and bytes that are not an image each answer an error.
 */
package com.valnofen.appshell.adapters

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import com.valnofen.english.AppHarness
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Canvas really draw pixels into the bitmap, so there is text to
 * recognize.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisionAdapterTest {
    @Test
    fun recognizeTextReadsTheWordsOfAnImage() {
        val app = AppHarness.start()
        // The bitmap is 640 by 160, wide enough for the phrase at a text size of 64.
        val bitmap = Bitmap.createBitmap(640, 160, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("Quiet river", 40f, 100f, Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true })
        }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // NO_WRAP keeps the Base64 on one line, so it can sit inside the JSON string unescaped.
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

        // Given a longer wait than call's default of 10 s.
        val answer = app.call("vision", "recognizeText", """{"dataURL":"$dataUrl","language":"en"}""", timeoutMs = 60_000)
        assertEquals("Quiet river", answer["text"]!!.jsonPrimitive.content)
        // single() asserts one block holding exactly one line.
        val line = answer["blocks"]!!.jsonArray.single().jsonObject["lines"]!!.jsonArray.single().jsonObject
        assertEquals("Quiet river", line["text"]!!.jsonPrimitive.content)
        val bounds = line["bounds"]!!.jsonObject
        // The line's box is where the words were drawn: from x 40, above the baseline at y 100.
        assertTrue(bounds.toString(), bounds["x"]!!.jsonPrimitive.int in 35..50 && bounds["y"]!!.jsonPrimitive.int in 40..60)
        // The width and height are checked as ranges, since the measured box depends on how the
        // glyphs render.
        assertTrue(bounds.toString(), bounds["w"]!!.jsonPrimitive.int in 250..400 && bounds["h"]!!.jsonPrimitive.int in 40..80)
        app.close()
    }

    @Test
    fun recognizeTextWantsAnImage() {
        val app = AppHarness.start()
        assertEquals("dataURL is required", app.call("vision", "recognizeText")["error"]!!.jsonPrimitive.content)
        // A data URL whose Base64 decodes to plain text, not an image.
        val notImage = "data:image/png;base64," + Base64.encodeToString("not an image".toByteArray(), Base64.NO_WRAP)
        assertEquals("invalid image", app.call("vision", "recognizeText", """{"dataURL":"$notImage"}""")["error"]!!.jsonPrimitive.content)
        app.close()
    }
}
