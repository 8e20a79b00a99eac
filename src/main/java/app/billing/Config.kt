/*
 * Backend app ID and API base URL, stored once in SdkState.config.
 */
package app.billing

data class Config(val appId: String, val apiBase: String)
