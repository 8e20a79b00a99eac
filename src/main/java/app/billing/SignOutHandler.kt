/*
 * Signs out by clearing the in-memory session and every key in the session preferences file, then
 * always acknowledges.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class SignOutHandler(val adapter: AuthAdapter) : JSBridge.Handler {
    override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
        adapter.client.session = null
        adapter.client.prefs?.edit()?.clear()?.apply()
        callback(jsonObj(ResultBuilder.ACK))
    }
}
