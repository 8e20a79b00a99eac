/*
 * Carries the undecodable value in both its message and its string form.
 */
package app.billing

data class DecodeException(
    val encodedValue: String,
) : SdkException("decode: $encodedValue") {

    override fun toString(): String = "Decode(what=$encodedValue)"
}
