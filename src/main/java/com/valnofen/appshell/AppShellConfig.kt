/*
 * Immutable settings for the app shell: only serverUrl is required, and every other option has a
 * default, such as a white background and no adapters.
 */
package com.valnofen.appshell

import android.graphics.Color

import com.valnofen.appshell.adapters.ShellAdapter

/**
 * Being a data class, copy() can change single options, and equality covers all twelve properties.
 */
data class AppShellConfig(
    val serverUrl: String,
    val bundledClientAssetDir: String? = "client",
    val adapters: List<ShellAdapter> = listOf(),
    val devMode: Boolean = false,
    val backgroundColor: Int = Color.WHITE,
    val allowedHosts: List<String> = emptyList(),
    val userScripts: List<AppShellUserScript> = emptyList(),
    val devEntryUrl: String? = null,
    val disableNativeScroll: Boolean = false,
    val playStoreUpdateCheck: PlayStoreUpdateCheckConfig? = null,
    val launchOverlay: AppShellLaunchOverlayConfig? = null,
    val serverUrlSwitcher: AppShellServerURLSwitcherConfig? = null
)
