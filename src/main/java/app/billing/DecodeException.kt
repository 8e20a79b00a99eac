package app.billing

data class DecodeException(
    val encodedValue: String,
) : AppException("decode: $encodedValue") {

    /**
     * Shorter than the default data class form and names the field differently from the message.
     */
    override fun toString(): String = "Decode(what=$encodedValue)"
}
