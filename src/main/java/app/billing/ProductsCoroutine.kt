/*
 * Suspends while product details for the given ids are fetched, then replies with a products
 * array, or with an error object if fetching throws.
 */
package app.billing

import com.valnofen.appshell.jsonObj
import kotlinx.serialization.json.JsonObject

internal suspend fun queryProductsAndReply(client: BillingRepository, productIds: List<String>, callback: (JsonObject) -> Unit, adapter: BillingAdapter) {
    try {
        val products = client.queryProductDetails(productIds)
        callback(jsonObj(ResultWriter(PRODUCTS_RESULT, products)))
    } catch (t: Throwable) {
        callback(jsonObj(TransactionsWriter(null, TRANSACTION_ERROR, t)))
    }
}
