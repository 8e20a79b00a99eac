/*
 * Calls each billing bridge action through the activity harness and compares the JSON text it
 * answers. The billing client cannot connect in this environment. As a result, product queries
 * come back empty, a purchase finds no product, and the entitlement and restore lists are empty.
 * The subscriptions action opens an intent whose URL names the product and the package.
 */
package app.billing

import com.valnofen.english.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The billing actions through MainActivity. With no Play Store here the billing client answers BILLING_UNAVAILABLE. */
@RunWith(RobolectricTestRunner::class)
class BillingAdapterTest {
    private lateinit var app: AppHarness

    @Before fun start() { app = AppHarness.start() }

    @After fun close() = app.close()

    private fun call(action: String, params: String = "{}") = app.call("billing", action, params).toString()

    @Test fun isAvailable() = assertEquals("""{"available":true}""", call("isAvailable"))

    @Test fun products() {
        // Blank and empty ids are dropped. The list is rejected only when no id remains.
        assertEquals("""{"products":[]}""", call("products", """{"productIds":["pro.monthly"," ",""]}"""))
        assertEquals("""{"error":"productIds required"}""", call("products", """{"productIds":[" "]}"""))
    }

    @Test fun purchase() {
        // error_code 4 is the billing client's ITEM_UNAVAILABLE code, the same failure
        // BillingContinuationsTest expects for launch.
        assertEquals("""{"error":"product_not_found","error_code":4}""", call("purchase", """{"productId":"pro.monthly"}"""))
        assertEquals("""{"error":"productId required"}""", call("purchase", """{"productId":""}"""))
    }

    @Test fun currentEntitlements() = assertEquals("""{"transactions":[]}""", call("currentEntitlements"))

    @Test fun restore() = assertEquals("""{"transactions":[]}""", call("restore"))

    @Test fun finishTransaction() = assertEquals("""{"ok":true}""", call("finishTransaction", """{"transactionId":"GPA.1"}"""))

    @Test fun manageSubscriptions() {
        assertEquals("""{"ok":true}""", call("manageSubscriptions", """{"productId":"pro.monthly"}"""))
        // The subscriptions page is opened as a started activity, read here from the shadow's
        // queue.
        assertEquals(
            "https://play.google.com/store/account/subscriptions?sku=pro.monthly&package=com.valnofen.english",
            shadowOf(app.activity).nextStartedActivity.dataString,
        )
    }

    // A paused activity is no host: purchase and the subscriptions page answer their no-activity errors.
    @Test fun withoutHostActivity() {
        app.controller.pause()
        assertEquals("""{"error":"no host activity attached"}""", call("purchase", """{"productId":"pro.monthly"}"""))
        // The two actions word the missing-host error differently.
        assertEquals("""{"error":"no_host_activity"}""", call("manageSubscriptions"))
        app.controller.resume()
    }
}
