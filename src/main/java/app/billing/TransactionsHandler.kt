/*
 * Replies to a bridge call with the current purchases, queried on the adapter's coroutine scope
 * and each turned into a transaction object by the adapter, or with an error object if the query
 * throws.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class TransactionsHandler(
    private val adapter: BillingAdapter,
    private val client: BillingRepository,
) : JSBridge.Handler {
    override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
        adapter.scope.launch {
            try {
                val transactions = client.queryPurchases()
                callback(jsonObj(TransactionsWriter(transactions, TRANSACTIONS_LIST, adapter)))
            } catch (t: Throwable) {
                callback(jsonObj(TransactionsWriter(null, TRANSACTION_ERROR, t)))
            }
        }
    }
}
