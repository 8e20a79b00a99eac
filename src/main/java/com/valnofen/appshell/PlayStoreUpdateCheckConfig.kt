/*
 * Holds settings for Play Store update checks, with a default for each.
 */
package com.valnofen.appshell

data class PlayStoreUpdateCheckConfig(
    val checkInDebugBuilds: Boolean = false,
    val priorityImmediateThreshold: Int = 4,
)
