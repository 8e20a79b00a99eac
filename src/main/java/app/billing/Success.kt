/*
 * Success outcome wrapping the purchase details, as a Result subtype.
 */
package app.billing

data class Success(val purchase: ValnofenPurchaseInfo) : Result()
