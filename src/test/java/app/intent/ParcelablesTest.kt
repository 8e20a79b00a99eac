/*
 * Writes ActivityResult and IntentSenderRequest to a Parcel and reads them back through their
 * CREATORs, checking every field, including a null result Intent. It also samples
 * RandomRequestCodeSupplier for its range.
 */
package app.intent

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.Parcel
import android.os.Parcelable

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelablesTest {
    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Reading starts at the current position, which is the end once writing is done, so it is
        // reset to 0 first.
        parcel.setDataPosition(0)
        // The parcel is recycled only after the object has been read from it.
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun resultsAndRequestsComeBackFromAParcel() {
        val result = roundTrip(ActivityResult(Intent("done").putExtra("n", 7), Activity.RESULT_OK), ActivityResult.CREATOR)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("done", result.data!!.action)
        assertEquals(7, result.data!!.getIntExtra("n", 0))
        val empty = roundTrip(ActivityResult(null, 5), ActivityResult.CREATOR)
        assertEquals(5, empty.resultCode)
        assertNull(empty.data)

        val sender = IntentSender(Binder())
        val request = roundTrip(IntentSenderRequest(sender, Intent("fill"), 3, 1), IntentSenderRequest.CREATOR)
        assertEquals(sender, request.intentSender)
        assertEquals("fill", request.fillInIntent!!.action)
        assertEquals(3, request.flagsMask)
        assertEquals(1, request.flagsValues)
    }

    @Test
    fun requestCodesStayAbove65535() {
        // Draws a thousand codes and requires each to be at least 65536.
        repeat(1000) { assertTrue(RandomRequestCodeSupplier() >= 65536) }
    }
}
