package proto

import android.util.JsonReader
import android.util.JsonToken

import java.io.IOException
import java.io.Reader

/** The upload answer: how long to wait before the next request. */
class LogResponse(@JvmField val nextRequestMillis: Long) {
    companion object {
        /** Reads `nextRequestWaitMillis` (a number or a numeric string) from the JSON answer. */
        @Throws(IOException::class)
        fun parse(reader: Reader): LogResponse {
            // The JSON must be an object; any other top-level value makes beginObject throw.
            val json = JsonReader(reader)
            json.beginObject()
            while (json.hasNext()) {
                if (json.nextName() == "nextRequestWaitMillis") {
                    // A quoted number is accepted too; a non-numeric string throws
                    // NumberFormatException.
                    val wait = if (json.peek() == JsonToken.STRING) json.nextString().toLong() else json.nextLong()
                    // Returns at the first match and leaves the rest of the object unread.
                    return LogResponse(wait)
                }
                json.skipValue()
            }
            // Also reached for an empty object.
            throw IOException("Response is missing nextRequestWaitMillis")
        }
    }
}
