/*
 * Bundles three reply-shaping behaviours behind one function type, selected by an integer kind and
 * an untyped payload: writing a products array, writing a failed purchase's message and code, and
 * resuming a suspended purchase call with its outcome. complete turns a billing result and
 * purchase list into an outcome and passes it through invoke, so it only does something useful for
 * the continuation kind. Any other kind writes session fields from a ValnofenSession payload.
 */
package app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject

internal const val PRODUCTS_RESULT = 0
internal const val PURCHASE_FAILED = 1
internal const val RESULT_CONTINUATION = 2

internal class ResultWriter(private val kind: Int, private val payload: Any?) : (Any?) -> Unit {
    /**
     * Resumes the waiting purchase flow with the outcome of the purchase listener's answer.
     */
    fun complete(billingResult: BillingResult, purchases: List<Purchase>) {
        // Only the first purchase is looked at; an empty list leaves purchase null, which counts
        // as failure unless the user cancelled.
        val purchase = purchases.firstOrNull()
        invoke(
            when {
                // Cancellation is checked first, so USER_CANCELED gives CANCELLED even with no
                // purchases; after that a non-OK code or a missing purchase gives Failed with the
                // code and debug message, a pending purchase gives PENDING, and anything else
                // gives Success.
                billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> SimpleOutcome.CANCELLED
                billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchase == null ->
                    Failed(billingResult.responseCode, billingResult.debugMessage)
                purchase.purchaseState == Purchase.PurchaseState.PENDING -> SimpleOutcome.PENDING
                else -> Success(BillingRepository.toPurchaseRecord(purchase))
            }
        )
    }

    override fun invoke(value: Any?) {
        when (kind) {
            PRODUCTS_RESULT -> {
                // Value and payload are cast without checks, so pairing a kind with the wrong
                // argument types throws ClassCastException.
                val builder = value as JsonObjectBuilder
                @Suppress("UNCHECKED_CAST")
                val products = payload as List<ValnofenProduct>
                builder.put(
                    "products",
                    JsonArray(products.map { product ->
                        buildJsonObject {
                            putString("product_id", product.id)
                            putString("productId", product.id)
                            putString("display_name", product.displayName)
                            putString("display_price", product.displayPrice)
                            putString("description", product.description)
                        }
                    }),
                )
            }
            PURCHASE_FAILED -> {
                val builder = value as JsonObjectBuilder
                val error = payload as Failed
                builder.putString("error", error.message)
                builder.putInt("error_code", error.code)
            }
            RESULT_CONTINUATION -> {
                val result = value as Result
                @Suppress("UNCHECKED_CAST")
                val continuation = payload as CancellableContinuation<Result>
                // Resume only while the waiting call has not completed or been cancelled.
                if (continuation.isActive) continuation.resume(result)
            }
            else -> {
                val builder = value as JsonObjectBuilder
                val user = payload as ValnofenSession
                builder.putString("session_token", user.sessionToken)
                builder.putString("user_id", user.userId)
                builder.putString("email", user.email)
                builder.putString("name", user.name)
            }
        }
    }
}
