package com.valnofen.appshell

import android.util.Patterns
import java.net.Inet6Address
import java.net.InetAddress

object HostAllowList {

    fun isAllowed(host: String?, allowList: List<String>): Boolean {
        if (host.isNullOrEmpty()) return false
        // An IP address is allowed only when listed as it is; patterns never match one.
        if (isIpAddress(host)) return host in allowList

        // Matching is case-sensitive, and one matching pattern is enough.
        return allowList.any { pattern ->
            if (pattern.isEmpty()) return@any false

            // A '*.' pattern matches subdomains only: '*.example.com' accepts 'a.example.com' but
            // not 'example.com'.
            if (pattern.startsWith("*.")) {
                val suffix = pattern.removePrefix("*.")
                suffix.isNotEmpty() && host.endsWith(".$suffix")
            } else {
                // A plain pattern matches the host and its subdomains; the leading '.' keeps
                // 'badexample.com' from matching 'example.com'.
                host == pattern || host.endsWith(".$pattern")
            }
        }
    }

    // Only IPv6 literals contain ':', so host names are never resolved here.
    fun isIpAddress(host: String): Boolean =
        Patterns.IP_ADDRESS.matcher(host).matches() ||
            try {
                host.contains(':') && InetAddress.getByName(host) is Inet6Address
            } catch (e: Exception) {
                false
            }
}
