package com.valnofen.english

import android.graphics.Color

import app.billing.AppShellActivity

/**
 * The app's launcher activity: the shell with this app's colours, URLs and sign-in callback scheme.
 */
class MainActivity : AppShellActivity() {
    override val backgroundColor: Int = Color.WHITE
    override val callbackScheme: String = "valnofenenglish"
    override val localDefaultUrl: String = "http://localhost:8000"
    override val productionUrl: String = "https://english.vendor.example"

    /** The sign-in sheet's title. */
    val productLabel: String = "Valnofen English"

    /** The API follows the server URL that the user chose, so one setting points both at a server. */
    override val valnofenApiBase: String
        get() = serverUrlStore.resolveServerUrl(productionUrl, localDefaultUrl)
}
