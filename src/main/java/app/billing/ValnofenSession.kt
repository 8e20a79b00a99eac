/*
 * Signed-in user profile plus session token, as written by BillingApi.saveSession.
 */
package app.billing

data class ValnofenSession(val userId: String, val email: String, val name: String, val avatarUrl: String, val accountLabel: String, val sessionToken: String)
