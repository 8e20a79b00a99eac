/*
 * Serializes a value tree as JSON onto out through the platform JsonWriter, recursing through
 * maps, iterables and arrays and handing any other object to the per-class encoders. An
 * ObjectEncoder writes its fields back through add(name, value) on this same writer, so nesting
 * passes back and forth between the encoder and add. finish must follow the last add so that
 * buffered text reaches out.
 */
package json

import android.util.Base64

import java.io.Writer

/**
 * Writes values as JSON to [out]: strings, numbers, booleans, byte arrays (Base64), enums (their
 * name), maps, collections and arrays directly, other objects through the configured encoders.
 */
class JsonWriter(
    @JvmField val out: Writer,
    private val encoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, ValueEncoder>,
    private val defaultEncoder: ObjectEncoder,
    private val ignoreNulls: Boolean,
) {
    private val json = android.util.JsonWriter(out)

    fun add(value: Any?): JsonWriter {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is ByteArray -> json.value(Base64.encodeToString(value, Base64.NO_WRAP))
            is Enum<*> -> json.value(value.name)
            is Map<*, *> -> {
                json.beginObject()
                // Keys become strings through toString, so a null key is written as the name null,
                // and keys with equal text (1 and "1") give a repeated name.
                for ((name, field) in value) add(name.toString(), field)
                json.endObject()
            }
            is Iterable<*> -> {
                json.beginArray()
                for (element in value) add(element)
                json.endArray()
            }
            is Array<*> -> add(value.asList())
            else -> {
                // The lookup uses the exact runtime class, so a subclass of a registered type does
                // not match and falls through to encoders or the default.
                val valueEncoder = valueEncoders[value.javaClass]
                // The value encoder's result is written in the object's place and goes through add
                // again. A null result writes a JSON null.
                if (valueEncoder != null) return add(valueEncoder.encode(value))
                json.beginObject()
                (encoders[value.javaClass] ?: defaultEncoder).encode(value, this)
                json.endObject()
            }
        }
        return this
    }

    /** Adds a field to the object being written. */
    fun add(name: String, value: Any?): JsonWriter {
        // This check comes before json.name so that a skipped field leaves no name without a
        // value.
        if (value == null && ignoreNulls) return this
        json.name(name)
        return add(value)
    }

    fun finish() {
        json.flush()
    }
}
