/*
 * Checks which outcome a purchase flow waiting on a ResultWriter is resumed with, for each
 * response code and set of purchases the store reports. outcome registers the writer as the
 * repository's pending launch and lets deliver act. If the writer is still pending afterwards,
 * outcome resumes with null, so null means the flow was left waiting. complete drives the writer
 * directly, while handle goes through TaskDispatcher's handlePurchases.
 */
package app.billing

import app.dispatch.TaskDispatcher
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlin.coroutines.resume
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What a purchase flow waiting on ResultWriter is resumed with, for the answers the store gives. */
@RunWith(RobolectricTestRunner::class)
class PurchaseOutcomeTest {
    /**
     * The debug message is m followed by the code, so a failure's text shows which code was sent;
     * for example, ERROR gives m6.
     */
    private fun answer(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("m$code").build()

    // Play's purchase JSON: purchaseState 4 is pending. Acknowledged, so nothing asks the store to acknowledge.
    private fun purchase(state: Int) = Purchase(
        """{"orderId":"GPA.1","packageName":"com.valnofen.english","productId":"pro.monthly",""" +
            """"purchaseToken":"tok","purchaseState":$state,"acknowledged":true}""",
        "sig",
    )

    /**
     * The record that a completed purchase(0) is expected to produce.
     */
    private val record = ValnofenPurchaseInfo("pro.monthly", "tok", "GPA.1", 1, true, "com.valnofen.english")

    // The outcome, or null when the flow is left waiting.
    private fun outcome(deliver: (BillingRepository, ResultWriter) -> Unit): Result? = runBlocking {
        val repo = BillingRepository(RuntimeEnvironment.getApplication(), "com.valnofen.english", this)
        suspendCancellableCoroutine<Result?> { cont ->
            val writer = ResultWriter(RESULT_CONTINUATION, cont)
            repo.pendingLaunch = writer
            deliver(repo, writer)
            // If deliver neither cleared nor replaced pendingLaunch, nothing resumed the
            // continuation, so it is resumed here with null.
            if (repo.pendingLaunch === writer) cont.resume(null)
        }
    }

    /**
     * pendingLaunch is cleared first so that outcome does not resume the continuation the writer
     * has already resumed.
     */
    private fun complete(code: Int, vararg purchases: Purchase) =
        outcome { repo, writer -> repo.pendingLaunch = null; writer.complete(answer(code), purchases.toList()) }

    private fun handle(code: Int, vararg purchases: Purchase) =
        outcome { repo, _ -> TaskDispatcher(0, repo).handlePurchases(answer(code), purchases.toList()) }

    @Test fun complete() {
        assertEquals(Success(record), complete(BillingResponseCode.OK, purchase(0)))
        assertSame(SimpleOutcome.CANCELLED, complete(BillingResponseCode.USER_CANCELED))
        assertSame(SimpleOutcome.PENDING, complete(BillingResponseCode.OK, purchase(4)))
        assertEquals(Failed(BillingResponseCode.ERROR, "m6"), complete(BillingResponseCode.ERROR))
        // OK with no purchases is still a failure, carrying OK's code and message.
        assertEquals(Failed(BillingResponseCode.OK, "m0"), complete(BillingResponseCode.OK))
    }

    @Test fun handlePurchases() {
        assertEquals(Success(record), handle(BillingResponseCode.OK, purchase(0)))
        assertSame(SimpleOutcome.PENDING, handle(BillingResponseCode.OK, purchase(4)))
        // An error code passed to handlePurchases leaves the pending flow waiting instead of
        // failing it.
        assertNull(handle(BillingResponseCode.ERROR, purchase(0)))
    }
}
