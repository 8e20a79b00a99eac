/*
 * Product details: ID plus display name, price and description text.
 */
package app.billing

data class ValnofenProduct(val id: String, val displayName: String, val displayPrice: String, val description: String)
