package com.valnofen.appshell.adapters

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonError
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import kotlinx.serialization.json.put

/**
 * Handles the `serverURL` bridge namespace: `get` answers the current, production and local
 * default URLs; `set {url}` saves through [Config.onSave], which validates and stores
 * the URL and tells whether it took.
 */
class ServerURLAdapter(private val config: Config) : ShellAdapter {

    data class Config(
        val currentURL: () -> String?,
        val onSave: (String) -> Boolean,
        val productionURL: String,
        val localDefaultURL: String? = null,
    )

    override fun register(bridge: JSBridge) {
        bridge.registerHandler("serverURL", "get") { _, callback ->
            callback(jsonObj {
                // Read on every get, so the answer follows the latest save. Null values go out as
                // JSON null.
                put("url", config.currentURL())
                put("productionURL", config.productionURL)
                put("localDefaultURL", config.localDefaultURL)
            })
        }
        bridge.registerHandler("serverURL", "set") { params, callback ->
            val url = params.string("url")
            // Only a missing URL is rejected here; validation is left to onSave.
            if (url == null) {
                callback(jsonError("url is required"))
                return@registerHandler
            }
            // A rejected URL answers ok = false, not an error.
            callback(jsonObj { put("ok", config.onSave(url)) })
        }
    }
}
