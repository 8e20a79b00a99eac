package app.intent

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

class IntentSenderRequest(
    /**
     * The IntentSender to start.
     */
    @JvmField val intentSender: IntentSender,
    /**
     * The intent to use as a fill-in Intent for the [intentSender]
     */
    @JvmField val fillInIntent: Intent?,
    /**
     * Intent flags in the original IntentSender that you would like to change
     */
    @JvmField val flagsMask: Int,
    /**
     * Desired values for any bits set in flagsMask
     */
    @JvmField val flagsValues: Int
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntentSenderRequest> = ParcelableCreator(4)
    }

    override fun describeContents() = 0

    /**
     * Field order is intentSender, fillInIntent, flagsMask, flagsValues. CREATOR must read them
     * back in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intentSender, flags)
        // writeParcelable accepts null, so a missing fill-in intent still round-trips.
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }
}
