/*
 * Starts a purchase from a bridge call: a missing product id or host activity gets an immediate
 * error reply, otherwise the purchase flow runs on the adapter's scope and its outcome, or any
 * thrown error, becomes the reply.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class PurchaseHandler(
    private val adapter: BillingAdapter,
    private val client: BillingRepository,
) : JSBridge.Handler {
    override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
        // The snake_case key is read only when the camelCase key yields null.
        val productId = adapter.readString(params, "productId")
            ?: adapter.readString(params, "product_id")
        if (productId.isNullOrEmpty()) {
            callback(jsonObj(ResultBuilder.PRODUCT_ID_REQUIRED))
            return
        }
        val activity = BillingAdapter.hostActivity
        if (activity == null) {
            callback(jsonObj(ResultBuilder.NO_HOST_ACTIVITY))
            return
        }
        val accountId = adapter.readString(params, "obfuscatedAccountId") ?: adapter.readString(params, "appAccountToken")
        adapter.scope.launch {
            try {
                val outcome = client.launchPurchaseFlow(activity, productId, accountId)
                // CANCELLED and PENDING get fixed replies, a Success is turned into a transaction
                // object by the adapter, and a Failed is written with its message and code.
                when (outcome) {
                    SimpleOutcome.CANCELLED -> callback(jsonObj(ResultBuilder.CANCELLED))
                    SimpleOutcome.PENDING -> callback(jsonObj(ResultBuilder.PENDING))
                    is Success -> callback(adapter.transactionJson(outcome.purchase))
                    is Failed -> callback(jsonObj(ResultWriter(PURCHASE_FAILED, outcome)))
                }
            } catch (t: Throwable) {
                callback(jsonObj(TransactionsWriter(null, TRANSACTION_ERROR, t)))
            }
        }
    }
}
