package app.billing

import kotlinx.coroutines.CoroutineScope

/**
 * Runs one purchase sync as a coroutine body, so it can be passed straight to launch.
 */
internal class PurchasesSyncCoroutine(
    private val repository: BillingRepository,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are ignored; the next sync will try again.
        runCatching { repository.handlePurchases() }
    }
}
