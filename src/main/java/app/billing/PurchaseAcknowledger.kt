package app.billing

import com.android.billingclient.api.Purchase

internal suspend fun BillingRepository.acknowledgeAndSync(
    purchase: Purchase,
    transaction: ValnofenPurchaseInfo,
) {
    // Failures are ignored so the sync still runs after a failed acknowledgement.
    runCatching { acknowledgePurchase(purchase) }
    // Sync failures are also swallowed, so callers never see an exception.
    runCatching { syncPurchaseToSession(transaction) }
}
