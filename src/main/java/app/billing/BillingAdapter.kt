/*
 * Opens a billing repository connection on register and exposes it to JavaScript through seven
 * handlers in the "billing" namespace, closing the connection on teardown. Most handlers receive
 * this adapter, whose helpers read request strings and build transaction and error JSON. A shared
 * coroutine scope backs the repository, and the companion holds the host activity.
 */
package app.billing

import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.adapters.ShellAdapter
import com.valnofen.appshell.jsonObj
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BillingAdapter : ShellAdapter {

    /**
     * Set by register and cleared by teardown, so a teardown before register, or a second
     * teardown, does nothing.
     */
    private var client: BillingRepository? = null

    override fun register(bridge: JSBridge) {
        val context = bridge.applicationContext
        // scope is initialized at construction, so it is ready here even though it is declared
        // below, and the connection starts before any handler is registered.
        val client = BillingRepository(context, context.packageName, scope)
            .also { it.startConnection() }
        this.client = client
        bridge.registerHandler("billing", "isAvailable", InfoHandler())
        bridge.registerHandler("billing", "products", ProductsHandler(this, client))
        bridge.registerHandler("billing", "purchase", PurchaseHandler(this, client))
        bridge.registerHandler("billing", "currentEntitlements", TransactionsHandler(this, client))
        bridge.registerHandler("billing", "restore", ActiveTransactionsHandler(this, client))
        bridge.registerHandler("billing", "finishTransaction", OkHandler())
        bridge.registerHandler("billing", "manageSubscriptions", SubscriptionsHandler(this, bridge))
    }

    override fun teardown() {
        client?.endConnection()
        client = null
    }

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others on this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * A missing key, or a JSON object or array value, gives null.
     */
    fun readString(obj: JsonObject, name: String): String? =
        (obj[name] as? JsonPrimitive)?.content

    /**
     * Each identifier is written under both a snake_case and a camelCase key.
     */
    fun transactionJson(info: ValnofenPurchaseInfo) = buildJsonObject {
        put("transaction_id", info.orderId)
        put("transactionId", info.orderId)
        put("product_id", info.productId)
        put("productId", info.productId)
        put("purchase_token", info.purchaseToken)
        put("purchaseToken", info.purchaseToken)
        put("package_name", info.packageName)
        put("acknowledged", info.acknowledged)
        put("state", info.state)
    }

    fun errorJson(error: Throwable) =
        jsonObj {
            put("error", error.message)
        }

    companion object {
        /**
         * The resumed host activity, which purchases and the subscriptions page start from.
         */
        @Volatile
        var hostActivity: AppShellActivity? = null
    }
}
