/*
 * Checks that a posted qrcode scan starts the capture activity under the adapter's request code.
 * When that activity returns RESULT_OK with a SCAN_RESULT extra, the post is answered with that
 * text under "text". The format extra goes along with the scan, but the test checks only the text.
 */
package com.valnofen.appshell.adapters

import android.app.Activity
import android.content.Intent
import com.valnofen.english.AppHarness
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QRCodeAdapterTest {
    @Test
    fun scanAnswersTheScannersText() {
        val app = AppHarness.start()
        app.post("q1", "qrcode", "scan")
        val started = app.reply(Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "https://vendor.example/x").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
        assertEquals(QRCodeAdapter.REQUEST_CODE, started.requestCode)
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.component?.className)
        assertEquals("https://vendor.example/x", app.answer("q1")["text"]!!.jsonPrimitive.content)
        app.close()
    }
}
