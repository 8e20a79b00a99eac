package app.billing

import android.app.Activity
import android.net.Uri
import common.Urls
import flows.ValueFlow
import format.Strings
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Signs in through the server's login page in a Custom Tab. The page redirects to
 * `<scheme>://auth`, and AuthAdapter.handleDeepLink completes the pending callback.
 */
class AccountClient(appId: String, private val apiBase: String) {
    // The app id doubles as the callback scheme, as AppShellActivity.appId defaults to it.
    private val scheme = appId

    /**
     * With no SDK config yet, the API base falls back to the fixed default URL.
     */
    constructor(callbackScheme: String) : this(callbackScheme, SdkState.config?.apiBase ?: "https://service.example")

    suspend fun login(activity: Activity, prefillEmail: String?): kotlin.Result<ValnofenSession> {
        // Lowercased with Locale.ROOT so the callback key does not change with the device locale.
        val key = scheme.lowercase(Locale.ROOT)
        return try {
            withTimeout(LOGIN_TIMEOUT_MS) {
                suspendCancellableCoroutine<kotlin.Result<ValnofenSession>> { continuation ->
                    // Registered before the browser opens so the callback can be found.
                    Handlers.callbacks.put(key, MainThreadPoster(ValueFlow { value ->
                        @Suppress("UNCHECKED_CAST")
                        if (continuation.isActive) continuation.resume(value as kotlin.Result<ValnofenSession>)
                    }, AtomicReference<Any?>(null)))
                    // The redirect target is URL-encoded so its "://" survives as one query value.
                    val authUrl = Strings.concat(Urls.normalize(apiBase), "/login?next=", Uri.encode("$scheme://auth"))
                    val intent = CustomTabsIntent.Builder().build().also {
                        // Tells the browser which app opened the tab.
                        it.intent.putExtra("com.android.browser.application_id", activity.packageName)
                    }
                    intent.launchUrl(activity, Uri.parse(authUrl))
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Drop the pending callback so a redirect arriving after the timeout finds nothing to
            // complete.
            Handlers.callbacks.remove(key)
            kotlin.Result.failure(e)
        }
    }

    private companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms, i.e. five minutes.
         */
        const val LOGIN_TIMEOUT_MS = 5 * 60 * 1000L
    }
}
