/*
 * Connects the sign-in flow to the JS bridge. register stores the shared Config and installs the
 * auth and i18n handlers. handleDeepLink finishes a browser sign-in: it matches the callback URI's
 * scheme to a pending poster and starts a token exchange thread. The host must set the static
 * activity before login can show its sheet.
 */
package app.billing

import androidx.fragment.app.FragmentActivity
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.adapters.ShellAdapter

class AuthAdapter(val productLabel: String, val callbackScheme: String, val appID: String, val apiBase: String) : ShellAdapter {

    override fun register(bridge: JSBridge) {
        // Only the first registration's appID and apiBase take effect; a later adapter never
        // replaces an existing Config.
        if (SdkState.config == null) { SdkState.config = Config(appID, apiBase) }
        bridge.registerHandler("auth", "login", LoginHandler(this))
        bridge.registerHandler("auth", "getProviders", GetProvidersHandler())
        bridge.registerHandler("auth", "signOut", SignOutHandler(this))
        bridge.registerHandler("i18n", "setLocale", SetLocaleHandler())
    }

    override fun teardown() {
        super.teardown()
    }

    fun handleDeepLink(intent: android.content.Intent?) {
        val uri = intent?.data ?: return
        val scheme = uri.scheme?.lowercase() ?: return
        // Removing the entry lets a scheme's pending poster be used at most once, so a repeated
        // link with that scheme returns here.
        val poster = Handlers.callbacks.remove(scheme) as MainThreadPoster? ?: return
        val token = uri.getQueryParameter("session_token")
        if (token.isNullOrEmpty()) {
            poster.dispatch(kotlin.Result.failure<ValnofenSession>(AuthFailure("missing session_token in callback")))
            return
        }
        Thread(TokenExchangeTask(client, token, poster)).start()
    }

    val client = BillingApi

    companion object {
        @Volatile
        @JvmField
        var activity: FragmentActivity? = null
    }
}
