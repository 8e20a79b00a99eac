package json

import com.google.firebase.encoders.EncodingException

/** Writes an object's fields with [JsonWriter.add] (name, value). */
fun interface ObjectEncoder {
    /**
     * Called between beginObject and endObject, so write only named fields with add(name, value).
     */
    fun encode(value: Any, writer: JsonWriter)
}

/** Turns a value into one that JsonWriter writes directly. */
fun interface ValueEncoder {
    /**
     * The result goes through JsonWriter.add again, so it may be a map, a list or another encoded
     * class.
     */
    fun encode(value: Any): Any?
}

/**
 * Encoders by class; defaultEncoder takes the other objects and by default refuses them. With
 * ignoreNulls, fields whose value is null are left out.
 */
class JsonEncoderConfig(
    @JvmField val encoders: Map<Class<*>, ObjectEncoder> = emptyMap(),
    @JvmField val valueEncoders: Map<Class<*>, ValueEncoder> = emptyMap(),
    @JvmField val defaultEncoder: ObjectEncoder = ObjectEncoder { value, _ ->
        throw EncodingException("Couldn't find encoder for type " + value.javaClass.canonicalName)
    },
    @JvmField val ignoreNulls: Boolean = false,
)
