/*
 * Writes one fixed field into a JSON object builder, chosen by an integer kind, so that handlers
 * can pass a shared instance to jsonObj for replies such as errors, acknowledgements or
 * availability.
 */
package app.billing

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class ResultBuilder(private val kind: Int) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        when (kind) {
            0 -> builder.putBoolean("available", true)
            1 -> builder.putString("error", "productIds required")
            2 -> builder.putString("error", "productId required")
            3 -> builder.putString("error", "no host activity attached")
            4 -> builder.putString("error", "cancelled")
            5 -> builder.putBoolean("pending", true)
            6 -> builder.putBoolean("ok", true)
            7 -> builder.putString("error", "no host activity attached")
            8 -> builder.putBoolean("ok", true)
            // This kind writes a snake_case error code instead of the sentence that kinds 3 and 7
            // write.
            9 -> builder.putString("error", "no_host_activity")
            10 -> builder.put("providers", JsonArray(listOf(JsonPrimitive("valnofen"))))
            11 -> builder.putBoolean("ok", true)
            else -> builder.putString("locale", SupportedLocales.overrideLanguage.orEmpty())
        }
    }

    /**
     * Several of these instances write identical output: ACKNOWLEDGE_OK, OK and ACK all write ok
     * true, and NO_HOST_ACTIVITY and NO_HOST_ALT write the same error.
     */
    companion object {
        val AVAILABLE = ResultBuilder(0)
        val PRODUCT_IDS_REQUIRED = ResultBuilder(1)
        val PRODUCT_ID_REQUIRED = ResultBuilder(2)
        val NO_HOST_ACTIVITY = ResultBuilder(3)
        val CANCELLED = ResultBuilder(4)
        val PENDING = ResultBuilder(5)
        val ACKNOWLEDGE_OK = ResultBuilder(6)
        val NO_HOST_ALT = ResultBuilder(7)
        val OK = ResultBuilder(8)
        val SUBSCRIPTIONS_NO_ACTIVITY = ResultBuilder(9)
        val PROVIDERS = ResultBuilder(10)
        val ACK = ResultBuilder(11)
        val LOCALE = ResultBuilder(12)
    }
}
