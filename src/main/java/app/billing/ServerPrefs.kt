package app.billing

import android.content.Context
import android.content.SharedPreferences

class ServerPrefs(context: Context) {
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("valnofen_sdk", Context.MODE_PRIVATE)

    // Stored URL wins unless it is empty, or equals localURL without an explicit override;
    // otherwise productionUrl is used.
    fun resolveServerUrl(productionUrl: String, localURL: String?): String {
        // A missing or whitespace-only stored value counts as empty.
        val stored = prefs.getString("server_url", null)?.trim() ?: ""
        val explicit = prefs.getBoolean("server_url_explicit", false)
        if (stored.isEmpty()) return productionUrl
        // A stored value equal to localURL is ignored unless saveServerUrl set the explicit flag;
        // a null localURL never matches.
        return if (stored == localURL && !explicit) productionUrl else stored
    }

    fun saveServerUrl(url: String): Boolean {
        val trimmed = url.trim().trimEnd('/')
        // Reject URLs whose part after the scheme is empty or starts with "/".
        val isHttp = trimmed.startsWith("http://") || trimmed.startsWith("https://")
        val hasHost = trimmed.removePrefix("https://").removePrefix("http://").let {
            it.isNotEmpty() && !it.startsWith("/")
        }
        if (trimmed.length <= 10 || !isHttp || !hasHost) {
            return false
        }
        // The explicit flag lets this URL win even when it equals localURL.
        prefs.edit().putString("server_url", trimmed).putBoolean("server_url_explicit", true).apply()
        return true
    }
}
