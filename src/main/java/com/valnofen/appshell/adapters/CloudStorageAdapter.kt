/*
 * Serves a key/value store on the bridge's `icloud` namespace, backed by one SharedPreferences
 * file whose name is given by `prefsName`. Because each caller key is stored with PREFIX in front,
 * `keys`, `getAll` and `clear` only act on those prefixed entries and leave any other entries in
 * the same file alone. Writes go through Editor.apply(), which saves in the background, so the
 * success callback runs before the data reaches disk.
 */
package com.valnofen.appshell.adapters

import android.content.Context
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonError
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * CloudStorageAdapter — serves the `icloud` bridge namespace with a key/value store
 * kept in SharedPreferences; every key is stored under [PREFIX].
 * `sync` has nothing to do here and just reports success.
 */
class CloudStorageAdapter(
    private val prefsName: String = DEFAULT_PREFS_NAME,
) : ShellAdapter {

    /**
     * For example, the key "theme" is stored as "appshell_c_theme".
     */
    private fun prefixed(key: String): String = PREFIX + key

    private fun prefs(context: Context) =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    override fun register(bridge: JSBridge) {
        val ctx = bridge.applicationContext

        bridge.registerHandler("icloud", "get") { params, callback ->
            val key = params.string("key")
            if (key == null) callback(jsonError("key is required"))
            else callback(jsonObj {
                val raw = prefs(ctx).getString(prefixed(key), null)
                // A missing key still returns a `value` field, set to JSON null, so callers can
                // always read that field.
                if (raw == null) put("value", JsonNull) else put("value", raw)
            })
        }
        bridge.registerHandler("icloud", "set") { params, callback ->
            val key = params.string("key")
            if (key == null) { callback(jsonError("key is required")); return@registerHandler }
            prefs(ctx).edit().apply {
                val v = params.string("value")
                // When `params.string("value")` returns null, the key is removed, so calling `set`
                // without a value works like `remove`.
                if (v == null) remove(prefixed(key)) else putString(prefixed(key), v)
                // Inside this scope function, the bare apply() call resolves to Editor.apply(),
                // which saves the edits in the background.
                apply()
            }
            callback(jsonObj { put("ok", true) })
        }
        bridge.registerHandler("icloud", "remove") { params, callback ->
            val key = params.string("key")
            if (key == null) { callback(jsonError("key is required")); return@registerHandler }
            prefs(ctx).edit().remove(prefixed(key)).apply()
            callback(jsonObj { put("ok", true) })
        }
        bridge.registerHandler("icloud", "has") { params, callback ->
            val key = params.string("key")
            if (key == null) callback(jsonError("key is required"))
            else callback(jsonObj { put("exists", prefs(ctx).contains(prefixed(key))) })
        }
        bridge.registerHandler("icloud", "keys") { _, callback ->
            val all = prefs(ctx).all
            // For example, stored keys "appshell_c_b", "appshell_c_a" and "other" give ["a", "b"].
            val trimmed = all.keys.filter { it.startsWith(PREFIX) }.map { it.removePrefix(PREFIX) }.sorted()
            callback(jsonObj { put("keys", JsonArray(trimmed.map { JsonPrimitive(it) })) })
        }
        bridge.registerHandler("icloud", "getAll") { _, callback ->
            val map = LinkedHashMap<String, JsonElement>()
            val data = jsonObj {
                val all = prefs(ctx).all
                for ((k, v) in all) {
                    if (!k.startsWith(PREFIX)) continue
                    // Prefixed entries whose values are not strings are skipped, because `set`
                    // only ever writes strings.
                    val s = v as? String ?: continue
                    put(k.removePrefix(PREFIX), s)
                }
            }
            // The result has the form {"data": {key: value, …}}, with the caller's keys shown
            // without the prefix.
            map["data"] = data
            callback(JsonObject(map))
        }
        bridge.registerHandler("icloud", "clear") { _, callback ->
            val editor = prefs(ctx).edit()
            // Builds every removal on one editor from a single snapshot of the file, so all of
            // them are saved together by one apply().
            prefs(ctx).all.keys.forEach { k ->
                if (k.startsWith(PREFIX)) editor.remove(k)
            }
            editor.apply()
            callback(jsonObj { put("ok", true) })
        }
        bridge.registerHandler("icloud", "sync") { _, callback ->
            // Nothing to sync; reports success.
            callback(jsonObj { put("ok", true) })
        }
    }

    companion object {
        /**
         * Used when the constructor is given no file name.
         */
        const val DEFAULT_PREFS_NAME = "appshell_cloud_kv"
        /**
         * Changing this value would hide entries already stored under the old prefix from every
         * handler.
         */
        private const val PREFIX = "appshell_c_"
    }
}
