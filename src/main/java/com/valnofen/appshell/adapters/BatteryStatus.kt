package com.valnofen.appshell.adapters

/** The battery's charge as a fraction of full (-1.0 when unknown) and its charging state. */
data class BatteryStatus(val level: Double, val state: String)
