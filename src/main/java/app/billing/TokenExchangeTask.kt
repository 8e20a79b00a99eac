/*
 * Exchanges a session token for the account with one GET to /api/v1/me, sending the token as a
 * Bearer header. The JSON fields of the reply plus the token form a ValnofenSession, and the
 * outcome goes to the poster as a kotlin.Result.
 */
package app.billing

import org.json.JSONObject

/**
 * Asks the server for the account of a session token and hands the outcome to the pending sign-in.
 */
class TokenExchangeTask(
    private val client: BillingApi,
    private val token: String,
    private val poster: MainThreadPoster,
) : Runnable {
    override fun run() {
        // runCatching turns every throw into a failure, including missing config, a network error,
        // a bad status and unparsable JSON, so each run dispatches exactly once.
        poster.dispatch(runCatching {
            val config = SdkState.config ?: throw SdkNotConfiguredException.NOT_CONFIGURED
            val headers = linkedMapOf("Accept" to "application/json", "Authorization" to "Bearer $token")
            val response = client.request("GET", config.apiBase.trimEnd('/') + "/api/v1/me", headers, null)
            val body = String(response.second, Charsets.UTF_8)
            // For a non-2xx status, the status and the raw body go into the AuthFailure message.
            if (response.first !in 200..299) throw AuthFailure("account request failed (${response.first}): $body")
            val account = JSONObject(body)
            // optString gives an empty string for any missing field.
            ValnofenSession(
                account.optString("user_id"),
                account.optString("email"),
                account.optString("name"),
                account.optString("avatar_url"),
                account.optString("account_label"),
                token,
            )
        })
    }
}
