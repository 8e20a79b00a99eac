/*
 * Talks to the billing backend and keeps the signed-in session. request performs one blocking HTTP
 * exchange, and submitTransaction builds on it using the global SdkState.config, turning error
 * statuses into ServerException. The session lives both in the session field and in a private
 * preferences file. initialize must run before currentSession or saveSession can reach that file,
 * and SignOutHandler clears both the field and the file.
 */
package app.billing

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object BillingApi {
    // Sends a request over HttpURLConnection and returns the status code with the response body.
    @Throws(IOException::class)
    fun request(method: String, url: String, headers: LinkedHashMap<String, String>, body: ByteArray?): Pair<Int, ByteArray> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        for ((key, value) in headers) {
            conn.setRequestProperty(key, value)
        }
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
        }
        // Reading responseCode sends the request. Error statuses read errorStream, which can be
        // null, and that gives an empty body.
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val data = stream?.use { it.readBytes() } ?: ByteArray(0)
        return Pair(status, data)
    }

    // Forwards the Play purchase token to the backend.
    @Throws(IOException::class, JSONException::class, SdkNotConfiguredException::class, ServerException::class)
    fun submitTransaction(packageName: String, productId: String, purchaseToken: String, authToken: String) {
        // Fails before any network call when register has not yet stored a Config.
        val config = SdkState.config ?: throw NOT_CONFIGURED
        val payload = JSONObject().put("app_id", config.appId).put("package_name", packageName).put("product_id", productId).put("purchase_token", purchaseToken).put("kind", "subscription")
        val endpointConfig = SdkState.config ?: throw NOT_CONFIGURED
        val headers = linkedMapOf("Content-Type" to "application/json", "Accept" to "application/json")
        // An empty authToken sends the request without an Authorization header.
        if (authToken.isNotEmpty()) headers["Authorization"] = "Bearer $authToken"
        // Trailing slashes are trimmed, so an apiBase ending in one or more slashes still yields a
        // single slash before api/v1.
        val url = endpointConfig.apiBase.trimEnd('/') + "/api/v1/iap/google/transactions"
        val response = request("POST", url, headers, payload.toString().toByteArray(Charsets.UTF_8))
        if (response.first == 409) {
            // An unparseable 409 body falls back to an empty object, which gives error
            // linked_to_another and an empty detail.
            val parsed = try { JSONObject(String(response.second, Charsets.UTF_8)) } catch (e: Exception) { JSONObject() }
            throw ServerException(409, parsed.optString("error", "linked_to_another"), parsed.optString("detail"))
        } else if (response.first >= 400) {
            throw ServerException(response.first, "billing_failed", String(response.second, Charsets.UTF_8))
        }
        val bodyStr = String(response.second, Charsets.UTF_8)
        // A success body that is not a JSON object throws JSONException to the caller.
        val parsed2 = JSONObject(bodyStr)
        val kind = parsed2.optString("kind", "subscription")
        val ent = parsed2.optJSONObject("subscription") ?: (parsed2.optJSONObject("transaction") ?: JSONObject())
        ent.optString("tier_slug")
        ent.optString("status").lowercase().equals("active")
        if (ent.has("current_period_end")) { ent.optString("current_period_end") }
    }

    // Stored session, if a non-empty session token is present.
    fun currentSession(): ValnofenSession? {
        // Reads preferences on every call and ignores the in-memory session field. Before
        // initialize it returns null, and missing profile fields become empty strings.
        val prefs0 = prefs ?: return null
        val token = prefs0.getString("session_token", null) ?: return null
        if (token.isEmpty()) return null
        return ValnofenSession(
            prefs0.getString("user_id", "") ?: "",
            prefs0.getString("email", "") ?: "",
            prefs0.getString("name", "") ?: "",
            prefs0.getString("avatar_url", "") ?: "",
            prefs0.getString("account_label", "") ?: "",
            token,
        )
    }

    // The session has its own preferences file, so sign-out's clear leaves the server URL alone.
    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("valnofen_session", Context.MODE_PRIVATE)
    }

    // Writes the keys that currentSession() reads.
    fun saveSession(session: ValnofenSession) {
        // apply writes asynchronously. Before initialize, only the in-memory field is updated.
        prefs?.edit()?.putString("session_token", session.sessionToken)?.putString("user_id", session.userId)
            ?.putString("email", session.email)?.putString("name", session.name)
            ?.putString("avatar_url", session.avatarUrl)?.putString("account_label", session.accountLabel)?.apply()
        this.session = session
    }

    private val NOT_CONFIGURED = SdkNotConfiguredException.NOT_CONFIGURED
    @Volatile var session: ValnofenSession? = null
    @Volatile var prefs: SharedPreferences? = null
}
