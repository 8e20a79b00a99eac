/*
 * Exercises submitTransaction against the harness's stub server, using session tokens obtained by
 * following the login redirect without a browser. It covers a first submission, a token already
 * linked to another account, an unknown session and an unconfigured SDK. It then covers a purchase
 * synced through handlePurchases and the error texts built for the bridge. After each test the SDK
 * config and the stored prefs are cleared.
 */
package app.billing

import app.dispatch.TaskDispatcher
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.valnofen.english.AppHarness
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** BillingApi.submitTransaction against the stub server, and the error texts the bridge answers. */
@RunWith(RobolectricTestRunner::class)
class PurchaseSyncTest {
    private val server = AppHarness.server

    @After fun unconfigure() {
        SdkState.config = null
        BillingApi.prefs = null
    }

    // Signs in at the stub server; answers the account's session token.
    private fun signIn(email: String): String {
        // The email parameter picks the account. The token is read from the redirect's Location
        // header, which is why redirects are not followed.
        val conn = URL("$server/login?next=x%3A%2F%2Fauth&email=$email").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        return conn.getHeaderField("Location").substringAfter("session_token=")
    }

    /**
     * Returns the exception thrown, or null when the submission succeeds.
     */
    private fun submit(purchaseToken: String, authToken: String) = runCatching {
        BillingApi.submitTransaction("com.valnofen.english", "pro.monthly", purchaseToken, authToken)
    }.exceptionOrNull()

    @Test fun submitTransaction() {
        SdkState.config = Config("english", server)
        val owner = signIn("sync-owner@example.com")
        // The first submission links this purchase token to the owner.
        assertNull(submit("sync-tok", owner))
        // A second account that submits the same token gets 409 linked_to_another.
        assertEquals(
            ServerException(409, "linked_to_another", "purchase token belongs to another account"),
            submit("sync-tok", signIn("sync-other@example.com")),
        )
        // An unknown session token gets 401, with the server's raw JSON body as the message.
        assertEquals(ServerException(401, "billing_failed", """{"error":"unauthorized"}"""), submit("sync-tok2", "nobody"))
        SdkState.config = null
        // Without a config the call fails with the shared NOT_CONFIGURED instance, which is
        // checked by identity.
        assertSame(SdkNotConfiguredException.NOT_CONFIGURED, submit("sync-tok", owner))
    }

    // A purchase the store reports is synced for the signed-in user: the token is then theirs.
    @Test fun purchaseSyncedForSignedInUser() {
        SdkState.config = Config("english", server)
        BillingApi.initialize(RuntimeEnvironment.getApplication())
        // The saved session's token is used when the purchase is synced, so the buyer's account
        // ends up owning it.
        BillingApi.saveSession(ValnofenSession("", "", "", "", "", signIn("sync-buyer@example.com")))
        val purchase = Purchase(
            """{"packageName":"com.valnofen.english","productId":"pro.monthly","purchaseToken":"sync-tok3","acknowledged":true}""",
            "sig",
        )
        runBlocking {
            val repo = BillingRepository(RuntimeEnvironment.getApplication(), "com.valnofen.english", this)
            // runBlocking waits for any coroutines that handlePurchases started in this scope
            // before the check below.
            TaskDispatcher(0, repo).handlePurchases(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), listOf(purchase))
        }
        // The token now belongs to the buyer, so another account is refused with 409.
        assertEquals(409, (submit("sync-tok3", signIn("sync-other@example.com")) as ServerException).status)
    }

    @Test fun errorTexts() {
        // Builds the bridge's error object for a throwable and reads its error text.
        fun text(t: Throwable) = buildJsonObject(TransactionsWriter(null, TRANSACTION_ERROR, t))["error"]!!.jsonPrimitive.content
        assertEquals("not_configured", text(SdkNotConfiguredException.NOT_CONFIGURED))
        // A server error reads as server_, its status, a colon and its message. A throwable with
        // no message reads as exception.
        assertEquals("server_500:x", text(ServerException(500, "billing_failed", "x")))
        assertEquals("decode:v", text(DecodeException("v")))
        assertEquals("boom", text(IllegalStateException("boom")))
        assertEquals("exception", text(IllegalStateException()))
    }
}
