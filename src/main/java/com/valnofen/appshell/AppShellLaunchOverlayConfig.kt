/*
 * Immutable launch overlay settings; every field has a default, giving a white style and a 112 dp
 * square logo.
 */
package com.valnofen.appshell

data class AppShellLaunchOverlayConfig(
    val style: Style = Style.White,
    val logoPath: String = "icons/logo.png",
    val logoSizeDp: Int = 112,
    val logoCornerRadiusDp: Int = 0,
    val backgroundColor: Int? = null,
) {
    enum class Style { White, Black }
}
