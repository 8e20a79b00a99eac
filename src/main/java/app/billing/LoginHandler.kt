/*
 * Answers a bridge login call by showing the sign-in bottom sheet on the host activity. The sheet
 * gets the callback scheme, the product label and BillingApi as its session store.
 */
package app.billing

import android.os.Bundle
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LoginHandler(val adapter: AuthAdapter) : JSBridge.Handler {
    override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
        val host = AuthAdapter.activity
        if (host == null) {
            callback(jsonObj(ResultBuilder.NO_HOST_ALT))
            return
        }
        // On the success path the JS callback is not called here; it is handed, with the adapter,
        // to SignInResultCallback.
        val onResult = SignInResultCallback(callback, adapter)
        val sheet = SignInFragment()
        val args = Bundle()
        args.putString("callback_scheme", adapter.callbackScheme)
        args.putString("product", adapter.productLabel)
        sheet.arguments = args
        sheet.sessionStore = adapter.client
        sheet.sessionHolder = onResult
        sheet.show(host.supportFragmentManager, "ValnofenSignInSheet")
    }
}
