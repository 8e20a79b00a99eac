/*
 * Wraps a Google Play BillingClient for coroutine callers that connect, look up products, buy a
 * subscription and read subscription purchases. Each query first suspends in waitForConnection,
 * which polls the volatile isConnected flag set by the setup callbacks. launchPurchaseFlow parks
 * its continuation in pendingLaunch; the client's purchases listener takes it, resumes the caller,
 * acknowledges the purchases and schedules a sync that re-queries subscriptions and submits each
 * through syncPurchaseToSession.
 */
package app.billing

import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BillingRepository(
    context: Context,
    private val packageName: String,
    internal val scope: CoroutineScope,
) {
    private val sessionStore = BillingApi
    /**
     * Written by the billing setup callbacks and read by polling coroutines on other threads, so
     * it is volatile.
     */
    @Volatile
    internal var isConnected = false
    /**
     * Holds the writer of the one purchase flow awaiting a result; a new launch replaces it, and
     * the listener takes and clears it.
     */
    @Volatile
    internal var pendingLaunch: ResultWriter? = null

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener { billingResult, purchases ->
            // Hands the result to a running purchase flow, then acknowledges and syncs the purchases.
            val pending = pendingLaunch
            // Cleared before completing so a later purchases update, such as one arriving outside
            // any flow, cannot complete the same writer twice.
            pendingLaunch = null
            pending?.complete(billingResult, purchases.orEmpty())
            if (!purchases.isNullOrEmpty()) {
                // Acknowledgement and the sync run as separate coroutines, so the sync does not
                // wait for acknowledgement to finish.
                scope.launch {
                    purchases.forEach { acknowledgePurchase(it) }
                }
                scope.launch(block = PurchasesSyncCoroutine(this@BillingRepository))
            }
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    companion object {
        // Only the first product id is kept, and any state other than PENDING is recorded as
        // PURCHASED; a missing order id becomes an empty string.
        internal fun toPurchaseRecord(purchase: Purchase): ValnofenPurchaseInfo {
            return ValnofenPurchaseInfo(
                state = if (purchase.purchaseState == Purchase.PurchaseState.PENDING) Purchase.PurchaseState.PENDING else Purchase.PurchaseState.PURCHASED,
                productId = purchase.products.firstOrNull().orEmpty(),
                purchaseToken = purchase.purchaseToken,
                orderId = purchase.orderId.orEmpty(),
                packageName = purchase.packageName,
                acknowledged = purchase.isAcknowledged,
            )
        }
    }

    internal suspend fun acknowledgePurchase(purchase: Purchase) {
        // Already acknowledged purchases return without a call; the acknowledge result is not
        // checked.
        if (purchase.isAcknowledged) return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params)
    }

    fun startConnection() {
        scope.launch { waitForConnection() }
    }

    fun endConnection() {
        // Cleared first so the next waitForConnection starts a fresh connection instead of
        // returning at once.
        isConnected = false
        billingClient.endConnection()
    }

    suspend fun queryPurchases(): List<ValnofenPurchaseInfo> {
        waitForConnection()
        val result = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        )
        // Any non-OK response yields an empty list, so callers see a failure the same as having no
        // subscriptions.
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return emptyList()
        }
        return result.purchasesList.map { toPurchaseRecord(it) }
    }

    // Waits at most three seconds for the billing service to connect.
    suspend fun waitForConnection() {
        if (isConnected) return
        suspendCancellableCoroutine<Unit> { cont ->
            val deadline = System.currentTimeMillis() + 3000
            scope.launch {
                // Checked again because the connection may have finished between the first check
                // and this coroutine starting.
                if (!isConnected) {
                    billingClient.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            isConnected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                        }

                        override fun onBillingServiceDisconnected() {
                            isConnected = false
                        }
                    })
                }
                while (System.currentTimeMillis() < deadline && !isConnected) {
                    delay(50)
                }
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }

    suspend fun queryProductDetails(productIds: List<String>): List<ValnofenProduct> {
        // An empty id list returns before any connection attempt.
        if (productIds.isEmpty()) return emptyList()
        waitForConnection()
        val result = mutableListOf<ValnofenProduct>()
        // The same ids are queried as subscriptions and then as one-time products, and matches are
        // appended in that order.
        for (type in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productIds.map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(type)
                        .build()
                })
                .build()
            val details = billingClient.queryProductDetails(params)
            details.productDetailsList.orEmpty().forEach { product ->
                // Subscriptions show the first pricing phase, one-time products their single price.
                val price = product.subscriptionOfferDetails?.firstOrNull()
                    ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
                    ?: product.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
                result.add(ValnofenProduct(product.productId, product.name, price, product.description))
            }
        }
        return result
    }

    suspend fun launchPurchaseFlow(
        activity: AppShellActivity,
        productId: String,
        obfuscatedAccountId: String?,
    ): Result {
        waitForConnection()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()
        val details = billingClient.queryProductDetails(params)
        // Only the subscription type is searched, and the first returned product and its first
        // offer are used; missing either ends with ITEM_UNAVAILABLE.
        val product = details.productDetailsList?.firstOrNull() ?: return Failed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "product_not_found")
        val offerToken = product.subscriptionOfferDetails?.firstOrNull()?.offerToken
            ?: return Failed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "no_offer")

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .setOfferToken(offerToken)
            .build()
        val flowBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
        // The account id is attached only when it is neither null nor empty.
        if (!obfuscatedAccountId.isNullOrEmpty()) {
            flowBuilder.setObfuscatedAccountId(obfuscatedAccountId)
        }
        val flowParams = flowBuilder.build()

        return suspendCancellableCoroutine { cont ->
            pendingLaunch = ResultWriter(RESULT_CONTINUATION, cont)
            val launchResult = billingClient.launchBillingFlow(activity, flowParams)
            // A failed launch never reaches the listener, so the writer is dropped and the caller
            // gets the launch code and debug message directly.
            if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                pendingLaunch = null
                if (cont.isActive) {
                    cont.resume(Failed(launchResult.responseCode, launchResult.debugMessage))
                }
            }
        }
    }

    suspend fun restorePurchases(): List<ValnofenPurchaseInfo> {
        val purchases = queryPurchases()
        purchases.forEach { syncPurchaseToSession(it) }
        return purchases
    }

    suspend fun handlePurchases() {
        val purchases = queryPurchases()
        purchases.forEach { syncPurchaseToSession(it) }
    }

    internal fun syncPurchaseToSession(purchase: ValnofenPurchaseInfo) {
        // Without a current session token nothing is submitted.
        val sessionToken = BillingApi.currentSession()?.sessionToken ?: return
        // Any error from the submission is caught and discarded, so one failing purchase does not
        // stop the others in the loop.
        try {
            val purchasePackage = purchase.packageName.takeIf { it.isNotEmpty() } ?: packageName
            sessionStore.submitTransaction(purchasePackage, purchase.productId, purchase.purchaseToken, sessionToken)
        } catch (_: Throwable) {
        }
    }
}
