/*
 * Hooks into androidx.startup to fetch the process-wide lifecycle owner once during app startup.
 */
package com.valnofen.appshell

import android.content.Context
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.Initializer

class LifecycleInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        ProcessLifecycleOwner.get()
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // Startup runs ProcessLifecycleInitializer before this create call.
        return listOf(ProcessLifecycleInitializer::class.java)
    }
}
