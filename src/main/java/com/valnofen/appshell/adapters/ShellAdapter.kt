package com.valnofen.appshell.adapters

import com.valnofen.appshell.JSBridge

/**
 * A native module of the shell: registers its bridge handlers and releases what it holds when the
 * web view is detached.
 */
interface ShellAdapter {
    fun register(bridge: JSBridge)

    /**
     * Does nothing by default; override only when the adapter holds something to release.
     */
    fun teardown() {}
}
