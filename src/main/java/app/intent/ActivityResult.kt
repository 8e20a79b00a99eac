package app.intent

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * An Activity result that contains a result code as well as an intent.
 */
class ActivityResult(
    /**
     * An intent containing the result data of the Activity.
     */
    @JvmField val data: Intent?,
    /**
     * The result code returned by the Activity.
     */
    @JvmField val resultCode: Int
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityResult> = ParcelableCreator(3)
    }

    override fun describeContents() = 0

    /**
     * Names the two standard codes and prints any other code as its number.
     */
    override fun toString(): String {
        return "ActivityResult{" +
                "resultCode=" + when (resultCode) {
            Activity.RESULT_OK -> "RESULT_OK"
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
            else -> resultCode.toString()
        } +
                ", data=" + data +
                '}'
    }

    /**
     * Writes the result code first, then a 1/0 presence flag, then the intent only when it is
     * present. Whatever CREATOR reads must follow this exact order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // The flag lets a null intent round-trip without writing any intent bytes.
        dest.writeInt(if (data != null) 1 else 0)
        data?.writeToParcel(dest, flags)
    }
}
