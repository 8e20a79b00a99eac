/*
 * Rebuilds two parcelable types from a Parcel, choosing by the kind given at construction. Fields
 * must be read in exactly the order they were written.
 */
package app.intent

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

/**
 * Reads back what writeToParcel wrote: kind 3 an ActivityResult, kind 4 an IntentSenderRequest.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class ParcelableCreator<T>(private val kind: Int) : Parcelable.Creator<T> {
    /**
     * Any kind other than 3 reads an IntentSenderRequest: a required IntentSender, an optional
     * Intent, then two ints.
     */
    override fun createFromParcel(source: Parcel): T = when (kind) {
        3 -> {
            // The result code comes first, then a 1/0 flag telling whether an Intent follows.
            val resultCode = source.readInt()
            ActivityResult(if (source.readInt() == 1) Intent.CREATOR.createFromParcel(source) else null, resultCode)
        }
        else -> IntentSenderRequest(
            source.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
            source.readParcelable<Intent>(Intent::class.java.classLoader),
            source.readInt(),
            source.readInt(),
        )
    } as T

    override fun newArray(size: Int): Array<T?> =
        (if (kind == 3) arrayOfNulls<ActivityResult>(size) else arrayOfNulls<IntentSenderRequest>(size)) as Array<T?>
}
