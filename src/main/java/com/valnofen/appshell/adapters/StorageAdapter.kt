/*
 * Registers seven handlers in the storage namespace on the bridge. Each handler reopens the same
 * SharedPreferences file by prefsName and answers through its callback. Caller keys become stored
 * names through prefixed, and keys, getAll and clear filter raw entries by PREFIX and strip it, so
 * other entries in the file are left alone. Writes use apply, so the callback can fire before the
 * data reaches disk.
 */
package com.valnofen.appshell.adapters

import android.content.Context
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonError
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Handles the `storage` bridge namespace with a single `SharedPreferences`
 * file named [DEFAULT_PREFS_NAME].
 *
 * All keys are stored with the `appshell_s_` prefix internally so callers
 * see clean keys; only prefixed entries are listed, returned or cleared.
 */
class StorageAdapter(
    private val prefsName: String = DEFAULT_PREFS_NAME
) : ShellAdapter {

    override fun register(bridge: JSBridge) {
        // Every handler below captures this context, so each call looks up the preferences file
        // afresh instead of holding a SharedPreferences instance.
        val ctx = bridge.applicationContext

        // --- get(key) -> { value: string|null }
        bridge.registerHandler("storage", "get") { params, callback ->
            val key = params?.string("key")
            // A null params object and an absent key both end up here, because the safe call
            // yields null.
            if (key == null) {
                callback(jsonError("key is required"))
                return@registerHandler
            }
            val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val stored = prefs.getString(prefixed(key), null)
            // For an absent key, stored is null and put writes a JSON null, so the reply is {
            // value: null } rather than an error.
            callback(buildJsonObject { put("value", stored) })
        }

        // --- set(key, value) -> { ok: bool }
        bridge.registerHandler("storage", "set") { params, callback ->
            val key = params?.string("key")
            val value = params?.string("value")
            if (key == null) {
                callback(jsonError("key is required"))
                return@registerHandler
            }
            val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // A set call without a value deletes the entry, which behaves the same as remove.
            if (value == null) {
                prefs.edit().remove(prefixed(key)).apply()
            } else {
                prefs.edit().putString(prefixed(key), value).apply()
            }
            callback(jsonObj { put("ok", true) })
        }

        // --- remove(key) -> { ok: bool }
        bridge.registerHandler("storage", "remove") { params, callback ->
            val key = params?.string("key")
            if (key == null) {
                callback(jsonError("key is required"))
                return@registerHandler
            }
            ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit()
                .remove(prefixed(key))
                .apply()
            callback(jsonObj { put("ok", true) })
        }

        // --- has(key) -> { exists: bool }
        bridge.registerHandler("storage", "has") { params, callback ->
            val key = params?.string("key")
            if (key == null) {
                callback(jsonError("key is required"))
                return@registerHandler
            }
            val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // contains matches an entry of any stored type under the prefixed name, even though
            // get and getAll only read strings.
            callback(jsonObj { put("exists", prefs.contains(prefixed(key))) })
        }

        // --- keys() -> { keys: [string] }
        bridge.registerHandler("storage", "keys") { _, callback ->
            val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // Raw keys appshell_s_b, other and appshell_s_a become the sorted list a, b. The key
            // other is dropped because it lacks PREFIX.
            val keys = prefs.all.keys
                .filter { it.startsWith(PREFIX) }
                .map { it.removePrefix(PREFIX) }
                .sorted()
            callback(
                buildJsonObject {
                    put(
                        "keys",
                        JsonArray(keys.map { JsonPrimitive(it) })
                    )
                }
            )
        }

        // --- getAll() -> { data: { k: v, ... } }
        bridge.registerHandler("storage", "getAll") { _, callback ->
            val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val obj = buildJsonObject {
                for ((rawKey, rawValue) in prefs.all) {
                    if (!rawKey.startsWith(PREFIX)) continue
                    // Prefixed entries holding non-string values, written by other code, are
                    // skipped rather than converted.
                    val value = rawValue as? String ?: continue
                    put(rawKey.removePrefix(PREFIX), value)
                }
            }
            callback(buildJsonObject { put("data", obj) })
        }

        // --- clear() -> { ok: bool }
        bridge.registerHandler("storage", "clear") { _, callback ->
            val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // All removals go into one editor and are committed by a single apply, so the prefixed
            // entries disappear together.
            for (rawKey in prefs.all.keys) {
                if (rawKey.startsWith(PREFIX)) editor.remove(rawKey)
            }
            editor.apply()
            callback(jsonObj { put("ok", true) })
        }
    }

    /**
     * The key theme becomes appshell_s_theme. An empty key maps to the bare prefix.
     */
    private fun prefixed(key: String): String = PREFIX + key

    companion object {
        /**
         * Default name of the backing `SharedPreferences` file.
         */
        const val DEFAULT_PREFS_NAME = "appshell_storage"

        private const val PREFIX = "appshell_s_"
    }
}
