/*
 * Bridge handler that collects product ids from the call and queries them asynchronously on the
 * billing adapter's scope. The callback fires later from that coroutine, or at once with
 * PRODUCT_IDS_REQUIRED when no id is found.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ProductsHandler(
  val billingAdapter: BillingAdapter,
  val billingSession: BillingRepository
) : JSBridge.Handler {
  override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
    // The camelCase key wins over snake_case. Array entries that are not primitives are dropped,
    // and the rest are trimmed, emptied ones removed and duplicates removed in first-seen order.
    // For example, ["a ", "a", ""] becomes ["a"]. An array that reduces to nothing does not fall
    // back to the single-id keys.
    val arrParam = params["productIds"] as? JsonArray ?: params["product_ids"] as? JsonArray
    val ids = if (arrParam != null) {
      arrParam.asIterable().mapNotNull {
        (it as? JsonPrimitive)?.content
      }.map { it.trim() }
       .filter { it.isNotEmpty() }
       .distinct()
    } else {
      val id = billingAdapter.readString(params, "productId") ?: billingAdapter.readString(params, "product_id")
      if (id != null) listOf(id) else emptyList()
    }

    if (ids.isEmpty()) {
      callback(jsonObj(ResultBuilder.PRODUCT_IDS_REQUIRED))
      return
    }
    billingAdapter.scope.launch {
      queryProductsAndReply(billingSession, ids, callback, billingAdapter)
    }
  }
}
