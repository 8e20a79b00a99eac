/*
 * Typed wrappers over kotlinx.serialization's put on a JsonObjectBuilder; a null value is written
 * as JSON null, not skipped.
 */
package app.billing

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal fun JsonObjectBuilder.putString(key: String, value: String?) {
    put(key, value)
}

internal fun JsonObjectBuilder.putBoolean(key: String, value: Boolean?) {
    put(key, value)
}

internal fun JsonObjectBuilder.putInt(key: String, value: Int?) {
    put(key, value)
}
