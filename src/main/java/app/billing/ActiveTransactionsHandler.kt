/*
 * Replies to a bridge call with the restored purchases as a transactions array, fetched on the
 * adapter's coroutine scope, or with an error object if restoring throws; invoke returns before
 * the callback fires.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class ActiveTransactionsHandler(
    private val adapter: BillingAdapter,
    private val client: BillingRepository,
) : JSBridge.Handler {
    override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
        adapter.scope.launch {
            try {
                val transactions = client.restorePurchases()
                callback(jsonObj(TransactionsWriter(transactions, ACTIVE_TRANSACTIONS, adapter)))
            } catch (t: Throwable) {
                callback(jsonObj(TransactionsWriter(null, TRANSACTION_ERROR, t)))
            }
        }
    }
}
