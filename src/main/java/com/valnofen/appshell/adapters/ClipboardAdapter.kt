/*
 * Registers two clipboard handlers that share one ClipboardManager, fetched once at registration.
 * A write replaces the primary clip with plain text; a read looks only at its first item.
 */
package com.valnofen.appshell.adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonError
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.jsonOk
import com.valnofen.appshell.string
import kotlinx.serialization.json.put

/**
 * Handles the `clipboard` bridge namespace: `writeText {text}` and `readText` -> `{text}` (null
 * when the clipboard holds nothing).
 */
class ClipboardAdapter : ShellAdapter {

    override fun register(bridge: JSBridge) {
        val ctx = bridge.applicationContext
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        bridge.registerHandler("clipboard", "writeText") { params, callback ->
            val text = params.string("text")
            // Only a missing text is refused; an empty string is still written.
            if (text == null) {
                callback(jsonError("text is required"))
                return@registerHandler
            }
            // The clip's label is always the fixed string text.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
            callback(jsonOk())
        }
        bridge.registerHandler("clipboard", "readText") { _, callback ->
            val clip = clipboard.primaryClip
            // coerceToText also turns URI or intent items into text; with no clip or zero items,
            // the reply carries null.
            val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(ctx)?.toString() else null
            callback(jsonObj { put("text", text) })
        }
    }
}
