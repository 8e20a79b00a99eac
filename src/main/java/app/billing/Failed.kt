/*
 * Failure outcome carrying a numeric code and message, as a Result subtype.
 */
package app.billing

data class Failed(val code: Int, val message: String) : Result()
