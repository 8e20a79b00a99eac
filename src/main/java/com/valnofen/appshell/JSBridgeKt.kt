/*
 * Typed readers and reply builders for the bridge's JSON. Each reader returns null when the key is
 * absent, holds JSON null, or holds an object or array rather than a primitive. The builders
 * produce the fixed reply shapes {"error":message}, {"ok":true} and {"supported":false}. The
 * JvmName keeps the Java class name JSBridgeKt instead of the default JSBridgeKtKt.
 */
@file:JvmName("JSBridgeKt")

package com.valnofen.appshell

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

internal inline fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

internal inline fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

internal inline fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

internal inline fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

internal fun jsonError(message: String): JsonObject = buildJsonObject { put("error", message) }

internal fun jsonOk(): JsonObject = buildJsonObject { put("ok", true) }

internal inline fun jsonObj(builder: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(builder)

internal fun jsonUnsupported(): JsonObject = buildJsonObject { put("supported", false) }
