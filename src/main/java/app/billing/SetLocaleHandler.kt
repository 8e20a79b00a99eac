/*
 * Sets or clears the language override from a bridge call, then always replies with the same fixed
 * result.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class SetLocaleHandler : JSBridge.Handler {
    override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
        // A missing, non-primitive or JSON null locale clears the override.
        val raw = (params["locale"] as? JsonPrimitive)?.contentOrNull
        if (raw == null) {
            SupportedLocales.overrideLanguage = null
        } else {
            // Region suffixes are dropped, so pt-BR or pt_br becomes pt. An unsupported language
            // leaves the current override unchanged.
            val normalized = if (raw.isEmpty()) null else raw.lowercase().substringBefore('-').substringBefore('_')
            if (normalized == null) {
                SupportedLocales.overrideLanguage = null
            } else if (SupportedLocales.SUPPORTED_LANGUAGES.contains(normalized)) {
                SupportedLocales.overrideLanguage = normalized
            }
        }
        callback(jsonObj(ResultBuilder.LOCALE))
    }
}
