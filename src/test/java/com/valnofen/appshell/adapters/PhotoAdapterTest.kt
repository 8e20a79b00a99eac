/*
 * Covers photo picks over the bridge: a library pick scaled down and re-encoded as JPEG, a pick
 * that can no longer be read, a camera shot written through the FileProvider and deleted once
 * answered, and two pickers pending at once where cancelling one answers only its caller. Each
 * test posts the call, plays the other app's part with reply or receiveResult, and then reads the
 * page's callback.
 */
package com.valnofen.appshell.adapters

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import com.valnofen.english.AppHarness
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoAdapterTest {
    @Test
    fun pickFromTheLibraryAnswersTheImageAsAJpegDataUrl() {
        val app = AppHarness.start()
        val png = ByteArrayOutputStream().also {
            // A 2400 by 1200 PNG, larger than the 1024 px limit.
            Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://com.example.photos/image/7")
        shadowOf(app.activity.applicationContext.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }

        app.post("p1", "photo", "pick", """{"source":"library"}""")
        val started = app.reply(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(PhotoAdapter.REQUEST_LIBRARY, started.requestCode)
        val dataUrl = app.answer("p1")["dataURL"]!!.jsonPrimitive.content
        val jpeg = Base64.decode(dataUrl.removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Scaled down to 1024 px on its longest side.
        assertEquals(listOf(1024, 512), listOf(image.width, image.height))
        // A picked item that the provider no longer lets the app open answers decode_failed.
        val revoked = Uri.parse("content://com.example.photos/image/8")
        // Opening this URI throws SecurityException, as a revoked grant would.
        shadowOf(app.activity.applicationContext.contentResolver).registerInputStreamSupplier(revoked) { throw SecurityException("revoked") }
        app.post("p2", "photo", "pick")
        app.reply(Activity.RESULT_OK, Intent().setData(revoked))
        assertEquals("""{"error":"decode_failed"}""", app.answer("p2").toString())
        app.close()
    }

    @Test
    fun cameraWritesThroughTheFileProviderAndTheShotIsAnsweredAndDeleted() {
        val app = AppHarness.start()
        // Registers the provider under the authority that the camera request uses, so its URIs
        // resolve to files.
        Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().apply {
            authority = "com.valnofen.english.appshell.fileprovider"
            grantUriPermissions = true
        })
        app.post("c1", "photo", "pick", """{"source":"camera"}""")
        val shadow = shadowOf(app.activity)
        // The camera intent is started asynchronously. The test waits for it and peeks without
        // consuming it, leaving it for reply.
        app.waitUntil { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.peekNextStartedActivityForResult()
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, PhotoAdapter.REQUEST_CAMERA), listOf(started.intent.action, started.requestCode))
        // The camera app writes its shot where it was told: the file behind the provider's URI.
        val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Exactly one shot file is prepared in the cache folder before the camera starts.
        val shot = app.activity.cacheDir.listFiles()!!.single { it.name.startsWith("appshell_cam_") }
        assertEquals(output, FileProvider.getUriForFile(app.activity, output.authority!!, shot))
        ByteArrayOutputStream().use {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            shot.writeBytes(it.toByteArray())
        }
        // Lets the resolver read the shot's bytes at the output URI.
        shadowOf(app.activity.applicationContext.contentResolver).registerInputStreamSupplier(output) { shot.inputStream() }
        // The camera returns no data; the result is the file it wrote.
        app.reply(Activity.RESULT_OK, null)
        assertTrue(app.answer("c1")["dataURL"]!!.jsonPrimitive.content.startsWith("data:image/jpeg;base64,"))
        // The shot file is removed once the answer is sent.
        assertFalse(shot.exists())
        app.close()
    }

    @Test
    fun cancelledPicksAnswerOnlyTheirOwnCaller() {
        val app = AppHarness.start()
        app.post("p1", "photo", "pickMultiple")
        app.post("f1", "file", "pickMultiple")
        val shadow = shadowOf(app.activity)
        // Both pickers are started before any result arrives.
        app.idle()
        val started = generateSequence { shadow.nextStartedActivityForResult }.associateBy { it.requestCode }
        shadow.receiveResult(started.getValue(FileAdapter.REQUEST_MULTI).intent, Activity.RESULT_CANCELED, null)
        assertEquals("{\"error\":\"cancelled\"}", app.answer("f1").toString())
        // Cancelling the file picker leaves the photo call pending.
        assertFalse(app.scripts.any { it.contains("_callback(\"p1\"") })
        shadow.receiveResult(started.getValue(PhotoAdapter.REQUEST_LIBRARY_MULTI).intent, Activity.RESULT_CANCELED, null)
        assertEquals("{\"error\":\"cancelled\"}", app.answer("p1").toString())
        app.close()
    }
}
