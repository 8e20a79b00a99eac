/*
 * Acknowledges any bridge call synchronously by replying with ok true, whatever the parameters
 * hold.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class OkHandler : JSBridge.Handler {
    override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
        callback(jsonObj(ResultBuilder.ACKNOWLEDGE_OK))
    }
}
