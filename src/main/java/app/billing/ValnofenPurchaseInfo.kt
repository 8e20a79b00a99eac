/*
 * Purchase details: product, token, order ID, state, acknowledgement and package.
 */
package app.billing

data class ValnofenPurchaseInfo(val productId: String, val purchaseToken: String, val orderId: String, val state: Int, val acknowledged: Boolean, val packageName: String)
