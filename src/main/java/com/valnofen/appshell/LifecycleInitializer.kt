package com.valnofen.appshell

import android.content.Context
import androidx.lifecycle.J_2
import androidx.startup.Initializer

class LifecycleInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        var info=J_2.o
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
