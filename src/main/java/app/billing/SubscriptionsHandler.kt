/*
 * Opens the store's subscription management page from a bridge call, linking to one subscription
 * when a product id is given, and replies synchronously with ok, a no-activity error, or an error
 * object if starting the activity throws.
 */
package app.billing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class SubscriptionsHandler(
    private val adapter: BillingAdapter,
    private val bridge: JSBridge,
) : JSBridge.Handler {
    override fun invoke(params: JsonObject, callback: (JsonElement) -> Unit) {
        val productId = adapter.readString(params, "productId").orEmpty()
        val packageName = bridge.applicationContext.packageName
        // An empty or missing productId falls back to the general page with no sku or package
        // parameters.
        val url = if (productId.isNotEmpty()) {
            "https://play.google.com/store/account/subscriptions?sku=$productId&package=$packageName"
        } else {
            "https://play.google.com/store/account/subscriptions"
        }
        val activity: Activity? = BillingAdapter.hostActivity
        // Without an activity the reply is the subscriptions error.
        if (activity == null) {
            callback(jsonObj(ResultBuilder.SUBSCRIPTIONS_NO_ACTIVITY))
            return
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // ok is sent once startActivity returns, which only means the intent was dispatched.
            callback(jsonObj(ResultBuilder.OK))
        } catch (t: Throwable) {
            callback(jsonObj(TransactionsWriter(null, TRANSACTION_ERROR, t)))
        }
    }
}
