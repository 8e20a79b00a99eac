/*
 * Bridge handler that ignores its parameters and always replies with the fixed
 * ResultBuilder.PROVIDERS object.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class GetProvidersHandler : JSBridge.Handler {
    override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
        callback(jsonObj(ResultBuilder.PROVIDERS))
    }
}
