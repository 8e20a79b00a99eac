/*
 * Runs a single-file pick over the bridge. The app starts a document picker, the test answers with
 * a content URI whose bytes it supplies, and the page receives the file's name, size and data URL.
 */
package com.valnofen.appshell.adapters

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.valnofen.english.AppHarness
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileAdapterTest {
    @Test
    fun pickOpensADocumentAndAnswersItsBytes() {
        val app = AppHarness.start()
        val uri = Uri.parse("content://com.example.docs/document/notes.txt")
        shadowOf(app.activity.applicationContext.contentResolver).registerInputStreamSupplier(uri) { "hello".byteInputStream() }

        app.post("f1", "file", "pick", """{"types":["text/plain"]}""")
        val started = app.reply(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(FileAdapter.REQUEST_SINGLE, started.requestCode)
        // The requested type becomes the picker intent's type.
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "text/plain"), listOf(started.intent.action, started.intent.type))
        val file = app.answer("f1")
        assertEquals("notes.txt", file["name"]!!.jsonPrimitive.content)
        // The size is the 5 bytes of "hello".
        assertEquals("5", file["size"].toString())
        // The data URL uses octet-stream even though text/plain was asked for.
        assertEquals("data:application/octet-stream;base64,aGVsbG8=", file["dataURL"]!!.jsonPrimitive.content)
        app.close()
    }
}
