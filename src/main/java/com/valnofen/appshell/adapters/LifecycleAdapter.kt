package com.valnofen.appshell.adapters

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/**
 * Observes process lifecycle transitions.
 *
 * Each transition emits `lifecycle.<state>` (foreground, background, active, inactive)
 * and `lifecycle.change`, both with payload `{event, state, timestamp}`.
 *
 * `lifecycle.getState` returns the same payload shape with `event` set to "state".
 */
class LifecycleAdapter : ShellAdapter, DefaultLifecycleObserver {
    private var bridge: JSBridge? = null
    private var state = "background" // initial state before onStart fires on cold launch

    override fun onStart(owner: LifecycleOwner) {
        state = "foreground"
        emit("foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        state = "background"
        emit("background")
    }

    override fun onResume(owner: LifecycleOwner) {
        state = "active"
        emit("active")
    }

    override fun onPause(owner: LifecycleOwner) {
        state = "inactive"
        emit("inactive")
    }

    override fun register(bridge: JSBridge) {
        // The bridge is set before addObserver, because adding replays start and resume events in
        // an already-started process and those must reach the page.
        this.bridge = bridge
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        bridge.registerHandler("lifecycle", "getState", object : JSBridge.Handler {
            override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
                callback(payload("state"))
            }
        })
    }

    override fun teardown() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    private fun emit(eventName: String) {
        // The payload is built once, so both events carry the same timestamp.
        val payload = payload(eventName)
        bridge?.sendEvent("lifecycle.$eventName", payload)
        // Every transition is also published on the single lifecycle.change stream.
        bridge?.sendEvent("lifecycle.change", payload)
    }

    private fun payload(eventName: String): JsonObject = jsonObj {
        put("event", eventName)
        put("state", state)
        // For getState this is the query time, not the time of the last transition.
        put("timestamp", System.currentTimeMillis())
    }
}
