/*
 * Pairs a read callback for the current URL and a save callback with a required production URL and
 * an optional local default.
 */
package com.valnofen.appshell

data class AppShellServerURLSwitcherConfig(
    val currentUrl: () -> String?,
    val productionUrl: String,
    val localDefaultUrl: String? = null,
    val onSave: (String) -> Boolean,
)
