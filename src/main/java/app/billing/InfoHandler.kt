/*
 * Bridge handler that ignores its params and answers every call synchronously with
 * ResultBuilder.AVAILABLE.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class InfoHandler : JSBridge.Handler {
  override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
    callback.invoke(jsonObj(ResultBuilder.AVAILABLE))
  }
}
