/*
 * Resumes each hand-written continuation for the billing repository with a success and checks what
 * its suspend function passes to the completion. Completions record their answers by name in a
 * concurrent map, because they may finish on Default dispatcher threads while the test thread
 * waits. The loop pumps the main looper until all five answers have arrived or ten seconds have
 * passed; otherwise the map comparison fails.
 */
package app.billing

import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.valnofen.english.MainActivity
import coroutines.BaseContinuation
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each Java continuation calls its suspend function, whose answer reaches the completion. */
@RunWith(RobolectricTestRunner::class)
class BillingContinuationsTest {
    @Test fun continuationsCallTheRepository() {
        val repo = BillingRepository(RuntimeEnvironment.getApplication(), "com.valnofen.english", CoroutineScope(Dispatchers.Default))
        val answers = ConcurrentHashMap<String, Any>()
        // Each completion stores the finished call's result under its name. Because of the !!, a
        // null result throws instead of being recorded.
        fun done(name: String) = object : BaseContinuation(null) {
            override fun invokeSuspend(result: Any?): Any? = result.also { answers[name] = it!! }
        }
        ConnectContinuation(repo, done("connect")).resumeWith(kotlin.Result.success(Unit))
        // The launch needs an activity and a product id set before it is resumed.
        LaunchPurchaseContinuation(repo, done("launch")).apply {
            activity = Robolectric.buildActivity(MainActivity::class.java).get()
            productId = "pro.monthly"
        }.resumeWith(kotlin.Result.success(Unit))
        QueryProductsContinuation(repo, done("products")).apply { inputList = listOf("pro.monthly") }
            .resumeWith(kotlin.Result.success(Unit))
        RestorePurchasesContinuation(repo, done("restore")).resumeWith(kotlin.Result.success(Unit))
        ProcessPurchasesContinuation(repo, done("process")).resumeWith(kotlin.Result.success(Unit))
        val end = System.currentTimeMillis() + 10_000
        while (answers.size < 5 && System.currentTimeMillis() < end) {
            // Idling the Robolectric main looper lets callbacks posted to the main thread run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // No Play Store here: never connected, no product, no purchases.
        assertEquals(
            mapOf("connect" to Unit, "launch" to Failed(BillingResponseCode.ITEM_UNAVAILABLE, "product_not_found"), "products" to emptyList<Any>(),
                "restore" to emptyList<Any>(), "process" to Unit),
            answers,
        )
    }
}
